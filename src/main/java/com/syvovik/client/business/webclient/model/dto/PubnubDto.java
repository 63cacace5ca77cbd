package com.syvovik.client.business.webclient.model.dto;

import java.io.Serializable;

/**
 * Keys of the push channel service, part of the login response. It is persisted inside
 * LoginDto, so it must stay Serializable.
 */
public class PubnubDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String publishKey;
    private String subscribeKey;
    private String secretKey;
    private String cipherKey;
    private boolean usingSSL;

    public String getPublishKey() {
        return publishKey;
    }

    public String getSubscribeKey() {
        return subscribeKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public String getCipherKey() {
        return cipherKey;
    }

    public boolean isUsingSSL() {
        return usingSSL;
    }
}
