package com.game.feixing;

import org.json.JSONObject;

public class ToolUtil {
    /**
     * Builds a JavaScript call such as wxShareCallback(-1,"a.png"): numbers and booleans as they
     * are, anything else as a quoted, escaped string. Returns null when there is no function name.
     */
    public static String joinCall(String fun, Object... args) {
        if (fun == null || fun.isEmpty()) {
            return null;
        }
        // With no args the result is "fun()".
        StringBuilder sb = new StringBuilder(fun).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            if (args[i] instanceof Number || args[i] instanceof Boolean) {
                // Written as-is, e.g. -1 or true, so they arrive as JavaScript values.
                sb.append(args[i]);
            } else {
                // quote escapes quotes, backslashes and control characters. A null argument
                // becomes the string "null", not null.
                sb.append(JSONObject.quote(String.valueOf(args[i])));
            }
        }
        return sb.append(')').toString();
    }
}
