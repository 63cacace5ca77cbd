/*
 * A StatusDto that also returns the shared file as a FileItemDto.
 */
package com.syvovik.client.business.webclient.model.dto;

import java.io.Serializable;

public class ShareStatusDto extends StatusDto implements Serializable {

    public FileItemDto sharedFileResource;

}
