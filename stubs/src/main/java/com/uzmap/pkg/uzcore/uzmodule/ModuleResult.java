// Stand-in for the hybrid-app engine's result of a synchronous call (a host program, not served by
// any registry): the value that the page script gets back.
package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONObject;

public class ModuleResult {

    private final Object value;

    public ModuleResult(String value) {
        this.value = value;
    }

    public ModuleResult(JSONObject value) {
        this.value = value;
    }

    public ModuleResult(boolean value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
