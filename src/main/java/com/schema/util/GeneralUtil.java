package com.schema.util;

import javax.servlet.http.HttpServletRequest;

public class GeneralUtil {

    /**
     * Returns the request parameter, or the default value when it is absent.
     */
    public static String getParameter(HttpServletRequest request, String name, String defaultValue) {
        String valor = request.getParameter(name);
        return (valor != null) ? valor : defaultValue;
    }
}
