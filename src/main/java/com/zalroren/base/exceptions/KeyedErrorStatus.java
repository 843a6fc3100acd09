package com.zalroren.base.exceptions;

/**
 * An {@link ErrorStatus} identified by its source (the classification) and id.
 */
public class KeyedErrorStatus extends ErrorStatus {

    private static final long serialVersionUID = 1L;

    public KeyedErrorStatus(String source, String id, String severity,
            String englishDescription, String chineseDescription) {
        super(severity, englishDescription, chineseDescription);
        this.classification = source;
        this.errorID = id;
    }
}
