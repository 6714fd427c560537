/*
 * Scans an identity card through a separate capture activity and hands the images back to script.
 * jsmethod_cardinfo stores its context, then on a worker thread writes orientation and card type
 * into Configuration and fetches a network license. IDCardDetectActivity is started for a result
 * only if the cached license check returns a positive value. onActivityResult reads the stored
 * context again to choose between cache files and base64 strings, then replies once with status
 * and data. The shared context field means only the latest scan has a reply target.
 */
package com.dorrobex.faceidcard;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;

import com.megvii.demo.activity.IDCardDetectActivity;
import com.megvii.demo.utils.Configuration;
import com.megvii.idcardquality.IDCardQualityLicenseManager;
import com.megvii.licensemanager.Manager;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class FaceIDCardModule extends UZModule {
    /**
     * Request code that links onActivityResult to the scan started here; results with other codes
     * get no reply.
     */
    private static final int INTO_IDCARDSCAN_PAGE = 100;
    private UZModuleContext cardInfoContext;

    public FaceIDCardModule(UZWebView webView) {
        super(webView);
    }

    public void jsmethod_cardinfo(final UZModuleContext moduleContext) {
        cardInfoContext = moduleContext;
        // The work runs off the calling thread because the license is fetched over the network
        // before the activity can start.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int side = moduleContext.optInt("side", 0); //0-正面，1-背面
                int orientation = moduleContext.optInt("orientation", 0); //0-竖屏，1-横屏
                boolean isUserIpV6 = moduleContext.optBoolean("isUserIpV6", true);
                String uuid = moduleContext.optString("uuid", Configuration.getUUID(context()));

                // Only orientation 1 means landscape; any other value, including the default 0,
                // gives vertical.
                boolean isvertical = orientation == 1 ? false : true;
                Configuration.setIsVertical(context(), isvertical);

                // side 0 stores card type 1, side 1 stores 2 and side 3 stores 0. Side 2 or any
                // other value keeps the type already in Configuration.
                if (side == 0) {
                    Configuration.setCardType(context(), 1);
                } else if (side == 1) {
                    Configuration.setCardType(context(), 2);
                } else if (side == 3) {
                    Configuration.setCardType(context(), 0);
                }

                Manager mManager = new Manager(context(),isUserIpV6);
                final IDCardQualityLicenseManager mLicenseManager = new IDCardQualityLicenseManager(context());
                mManager.registerLicenseManager(mLicenseManager);
                mManager.takeLicenseFromNetwork(mLicenseManager.getContext(uuid));
                // A positive value lets the scan start. Zero or a negative value ends the call
                // with an error whose code is that value, sent with true as the last argument to
                // error.
                long tmp_time = mLicenseManager.checkCachedLicense();
                if (tmp_time > 0) {
                    Intent intent = new Intent(context(), IDCardDetectActivity.class);
                    intent.putExtra("side", side);
                    intent.putExtra("isvertical", isvertical);
                    startActivityForResult(intent, INTO_IDCARDSCAN_PAGE);
                } else {
                    JSONObject returnJson = new JSONObject();
                    JSONObject errJson = new JSONObject();
                    setJSONObject(returnJson, "status", false);
                    setJSONObject(errJson, "code", tmp_time);
                    setJSONObject(errJson, "msg", "联网授权失败！");
                    moduleContext.error(returnJson, errJson, true);
                }
            }
        }).start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // imgtype is read from the stored context, so it follows the options of the latest
        // cardinfo call.
        int imgType = cardInfoContext.optInt("imgtype", 0); //0-文件路径，1-base64
        // A cancelled result or any other result code sends no reply.
        if (requestCode == INTO_IDCARDSCAN_PAGE && resultCode == Activity.RESULT_OK) {
            JSONObject returnJson = new JSONObject();
            int side = data.getIntExtra("side", 0);
            setJSONObject(returnJson, "side", side);
            if (imgType == 0) {
                JSONObject fileJsonObject = new JSONObject();
                // Each image gets its own cache file. If writing fails the method returns null,
                // and that key is left out instead of failing the reply.
                File idCardFile = getFileFromBytes(data.getByteArrayExtra("idcardimg_bitmap"));
                if (null != idCardFile) {
                    setJSONObject(fileJsonObject, "idcardImg", idCardFile.getPath());
                }
                // The portrait image is added only when the activity reports side 0.
                if (side == 0) {
                    File portraitFile = getFileFromBytes(data.getByteArrayExtra("portraitimg_bitmap"));
                    if (null != portraitFile) {
                        setJSONObject(fileJsonObject, "portraitImg", portraitFile.getPath());
                    }
                }
                setJSONObject(returnJson, "file", fileJsonObject);
            } else if (imgType == 1) {
                JSONObject base64JsonObject = new JSONObject();
                setJSONObject(base64JsonObject, "idcardImg", Base64.encodeToString(data.getByteArrayExtra("idcardimg_bitmap"), Base64.DEFAULT));
                if (side == 0) {
                    setJSONObject(base64JsonObject, "portraitImg", Base64.encodeToString(data.getByteArrayExtra("portraitimg_bitmap"), Base64.DEFAULT));
                }
                setJSONObject(returnJson, "base64", base64JsonObject);
            }
            JSONObject objReturnJson = new JSONObject();
            setJSONObject(objReturnJson, "status", true);
            setJSONObject(objReturnJson, "data", returnJson);
            cardInfoContext.success(objReturnJson);
        }
    }

    public void setJSONObject(JSONObject mJSONObject, String key, Object value) {
        try {
            if (!TextUtils.isEmpty(key)) {
                mJSONObject.put(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the bytes to a new file in the cache directory and returns it, or null if creating or
     * writing throws. The stream is closed in finally whether or not the write succeeded.
     */
    public File getFileFromBytes(byte[] b) {
        File file = null;
        BufferedOutputStream stream = null;
        String dir = makeRealPath("cache://");
        try {
            // Files go in the cache directory, named by the current time in milliseconds and a
            // unique suffix, so that the card and the portrait written in one millisecond both stay.
            file = File.createTempFile(String.valueOf(new Date().getTime()), ".jpg", new File(dir));
            FileOutputStream fstream = new FileOutputStream(file);
            stream = new BufferedOutputStream(fstream);
            stream.write(b);
            stream.flush();
        } catch (Exception e) {
            e.printStackTrace();
            file = null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return file;
    }
}
