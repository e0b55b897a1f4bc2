package it.mimedex.iriday;

/** è un {@link Enum} che indica il tipo della firma
 */
public enum SignatureType {
    GENERIC(0),
    SIGNATURE_FOR_START(1),
    SIGNATURE_FOR_END(2),
    SIGNATURE_GENERIC(3);

    int id;

    SignatureType(int id) {
        this.id = id;
    }

    /**
     * Any unlisted id, including 0, maps to GENERIC.
     */
    public static SignatureType get(int id) {
        switch (id) {
            case 1: return SIGNATURE_FOR_START;
            case 2: return SIGNATURE_FOR_END;
            case 3: return SIGNATURE_GENERIC;
        }
        return GENERIC;
    }
}
