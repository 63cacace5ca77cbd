/*
 * Payment status as a list of products, using the same ProductDto shape as the catalogue.
 */
package com.syvovik.client.business.webclient.model.dto;

import java.util.List;

public class PaymentStatusDto {
    public List<ListProductsDto.TierDto.ProductDto> products;
}
