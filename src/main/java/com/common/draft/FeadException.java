/*
 * Unchecked error of the draft layer, thrown for example when a row logged DELETE is updated.
 */
package com.common.draft;

public class FeadException extends RuntimeException {

    public FeadException(String message) {
        super(message);
    }
}
