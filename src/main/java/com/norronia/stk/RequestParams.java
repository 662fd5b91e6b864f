/*
 * Builds a name=value string joined by "&": addParameter("a","1") then ("b","2") gives "a=1&b=2".
 * Values are appended unescaped.
 */
package com.norronia.stk;

public class RequestParams {
    private StringBuilder showStr = null;

    RequestParams() {
        showStr = new StringBuilder();
    }

    public void addParameter(String name, String value) {
        if (showStr.length() > 0) {
            showStr.append("&");
        }
        showStr.append(name);
        showStr.append("=");
        showStr.append(value);
    }

    @Override
    public String toString() {
        return showStr.toString();
    }
}
