package com.epson.documentscan.util;

/**
 * File names typed by the user.
 */
public class FileNameFilter {
    private static final String BAD_CHARS = "<>:*?\"/\\|¥";
    private static final char NEW_CHAR = '_';

    /**
     * @return the name without surrounding blanks, each character that a file name cannot hold
     *         replaced by '_'
     */
    public static String fileNameTextValidate(String name) {
        StringBuilder builder = new StringBuilder(name.trim());
        for (int i = 0; i < builder.length(); i++) {
            if (BAD_CHARS.indexOf(builder.charAt(i)) >= 0) {
                builder.setCharAt(i, NEW_CHAR);
            }
        }
        return builder.toString();
    }
}
