/*
 * Carries a content stream with its content type and an int length, exactly as given to the
 * constructor; the object only holds the stream, it never reads or closes it.
 */
package com.wellato.mobilefabric.cloudlogs;

import java.io.InputStream;

public class S3File {

    private final InputStream content;
    private final String contentType;
    private final int contentLength;

    public S3File(InputStream content, String contentType, int length) {
        this.content = content;
        this.contentType = contentType;
        this.contentLength = length;
    }

    public InputStream getContent() {

        return content;
    }

    public String getContentType() {

        return contentType;
    }

    public int getContentLength() {

        return contentLength;
    }

}
