package com.epson.documentscan.dataaccess;

import java.io.Serializable;
import java.util.Date;

/**
 * What a saved scan folder keeps in its info.plist.
 */
public class InfoPlist implements Serializable {
    private static final long serialVersionUID = 1L;

    public Date dateScanned;
    public String filenamePrefix;
    /** "jpg" or "pdf". */
    public String exportFileType;
    public float pageDPI;
    /** The page numbers, comma-joined. */
    public String pages;
}
