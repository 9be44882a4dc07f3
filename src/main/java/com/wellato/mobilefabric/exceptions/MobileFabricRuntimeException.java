package com.wellato.mobilefabric.exceptions;

/**
 * Unchecked failure raised by the library's log download and queue send paths.
 */
public class MobileFabricRuntimeException extends RuntimeException {

    /**
     * Fixed serial version. Changing it breaks deserialization of instances written earlier.
     */
    private static final long serialVersionUID = 1L;

    public MobileFabricRuntimeException(String message) {
        super(message);
    }

    public MobileFabricRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
