/*
 * Maps the supported MIME types to file extensions, icon resources and Bitmap compress formats.
 * Lookups compare exact strings against each constant's lowercase mimeType. The extension lookup
 * lowercases its input first and records an error event when nothing matches.
 */
package it.mimedex.iriday;

import android.graphics.Bitmap;

import java.util.Locale;

public enum MimeType
{
    BMP("image/bmp", "bmp"),
    GIF("image/gif", "gif"),
    JPEG("image/jpeg", "jpg"),
    PNG("image/png", "png"),
    PDF("application/pdf", "pdf");

    private static final String TAG =
            DebugUtils.makeLogTag("MimeTypeEnum");

    String mimeType;
    String estensione;

    MimeType(String mimeType, String estensione)
    {
        this.mimeType = mimeType;
        this.estensione = estensione;
    }

    /**
     * "IMAGE/JPEG" gives "jpg". A null input gives "" without logging, and an unknown type gives
     * "" after saveErrorEvent.
     */
    static String getEstensioneFromMimeType(String mimeType)
    {
        if (mimeType == null)
            return "";

        mimeType = mimeType.toLowerCase(Locale.ROOT);

        for(MimeType val : values()) {
            if(val.getMimeType().equals(mimeType)) {
                return val.getEstensione();
            }
        }

        ErrorsStatics.saveErrorEvent(TAG,
                "ERRORE",
                "mimeType non riconosciuto: " + mimeType,
                "it.mimedex.iriday.MimeTypeEnum",
                "getEstensioneFromMimeType");

        return "";
    }

    /**
     * Any string starting with "image" gets the image icon, even types not listed here, and this
     * check does not lowercase its input.
     */
    static int getIconResIdFromMimeTypeString(String mimeTypeString)
    {
        if (isImage(mimeTypeString))
            return DrawableIds.iconImage;

        if (PDF.getMimeType().equals(mimeTypeString))
            return DrawableIds.iconPdf;

        return DrawableIds.iconFile;
    }

    /**
     * Only JPEG and PNG map; any other format throws.
     */
    public static MimeType getMimeTypeFromCompressFormat(Bitmap.CompressFormat format)
    {
        switch (format)
        {
            case JPEG: return JPEG;
            case PNG: return PNG;
            default: throw new RuntimeException("Bitmap.CompressFormat " + format + " non suportato");
        }
    }

    /**
     * The match is exact and case-sensitive, and BMP is not accepted.
     */
    static boolean isAcceptedImageMimeType(String mimeType)
    {
        return JPEG.hasMimeType(mimeType) ||
               PNG.hasMimeType(mimeType) ||
               GIF.hasMimeType(mimeType);
    }

    static boolean isImage(String mimeType)
    {
        return mimeType != null && mimeType.startsWith("image");
    }

    String getEstensione() {
        return estensione;
    }

    public String getMimeType()
    {
        return mimeType;
    }

    boolean hasMimeType(String mimeType)
    {
        return getMimeType().equals(mimeType);
    }
}
