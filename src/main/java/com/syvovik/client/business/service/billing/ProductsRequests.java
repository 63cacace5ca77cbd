/*
 * Sends the billing calls through the shared WebClient singleton. The product listing and the
 * purchase check go to API paths with the current session id. The dialog data is read from a
 * static JSON URL built from the dialog name and sent with no parameters. Each method builds its
 * list of name-value pairs, calls performApiHttp with the HTTP method and the DtoTypes value that
 * selects the result type, then casts the returned object. A private builder also assembles a
 * fixed product listing in memory without making any request.
 */
package com.syvovik.client.business.service.billing;

import com.syvovik.client.business.exception.SyvoVikException;
import com.syvovik.client.business.exception.web.InvalidResponseException;
import com.syvovik.client.business.service.user.UserSession;
import com.syvovik.client.business.webclient.WebClient;
import com.syvovik.client.business.webclient.model.DtoTypes;
import com.syvovik.client.business.webclient.model.dto.SyvoVikProDto;
import com.syvovik.client.business.webclient.model.dto.ListProductsDto;
import com.syvovik.client.business.webclient.model.dto.StatusDto;
import com.syvovik.client.logging.Logger;
import com.syvovik.client.presentation.SyvoVikApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Builds the billing requests to the SyvoVik API; each request carries the current session id.
 */
public class ProductsRequests {

	private static final Logger LOGGER = Logger.getInstance(ProductsRequests.class);

	/**
	 * The type string of each constant is the value sent as the filter parameter of the listing
	 * request; for example, FOR_PURCHASE sends forPurchase.
	 */
	public enum FilterType {
		ACTIVE("active"), FOR_PURCHASE("forPurchase");

		public final String type;

		private FilterType(String type) {

			this.type = type;
		}
	}

	/**
	 * Makes a HTTP Get restRequest to the SyvoVik servers to fetch product listing.
	 * 
	 * @param filterType
	 *            Can be either {@link com.syvovik.client.business.service.billing.ProductsRequests.FilterType#ACTIVE}
	 *            for purchased, active, products or
	 *            {@link com.syvovik.client.business.service.billing.ProductsRequests.FilterType#FOR_PURCHASE} for
	 *            products for purchase.
	 * @param showFree
	 *            If the listing should include the free products or not.
	 * @return A {@link com.syvovik.client.business.webclient.model.dto.ListProductsDto} object containing the products
	 *         details.
	 * @throws SyvoVikException
	 *             In the case of an unknown error (e.g. connectivity, etc).
	 * @throws IOException
	 *             In the case of an unknown IO error during response processing.
	 */
	public ListProductsDto listProducts(FilterType filterType, boolean showFree) throws SyvoVikException, IOException {

		LOGGER.i("listProducts()");

		// initialize the request parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		// UserSession.getCurrentSession() is read afresh on each call, so the request uses
		// whichever session is current at that moment.
		params.add(new BasicNameValuePair("sessionId", UserSession.getCurrentSession().getSessionId()));
		params.add(new BasicNameValuePair("embeddedProductId", SyvoVikApplication.getInstance().getEmbbededProductId()));
		params.add(new BasicNameValuePair("filter", filterType.type));
		// String.valueOf turns the flag into the text true or false.
		params.add(new BasicNameValuePair("showFree", String.valueOf(showFree)));

		// invoke the SyvoVik HTTP Get restRequest

		return (ListProductsDto) WebClient.getInstance().performApiHttp("/listProducts", WebClient.HttpType.HTTP_GET, params, DtoTypes.LIST_PRODUCTS);
	}

	/**
	 * Posts the store purchase record to the validation path. The purchase is serialized with
	 * JSONObject.toString into the playPurchase parameter, next to both the SyvoVik and the store
	 * product ids, and the reply is read as a StatusDto.
	 */
	public StatusDto validatePurchase(String storeProductId, JSONObject purchase, String productId) throws InvalidResponseException, SyvoVikException, IOException {

		LOGGER.i("validatePurchase()");

		// initialize the request parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("sessionId", UserSession.getCurrentSession().getSessionId()));
		params.add(new BasicNameValuePair("productId", productId));
		params.add(new BasicNameValuePair("storeProductId", storeProductId));
		params.add(new BasicNameValuePair("playPurchase", purchase.toString()));

		return (StatusDto) WebClient.getInstance().performApiHttp("/validatePurchase", WebClient.HttpType.HTTP_POST, params, DtoTypes.STATUS);
	}

	/**
	 * Unlike the other calls, this one passes a full URL instead of an API path, along with an
	 * empty parameter list, so no session id is sent.
	 */
	public SyvoVikProDto getDialogData(String dialogName) throws InvalidResponseException, SyvoVikException, IOException {

		LOGGER.i("getDialogData()");

		// initialize the request parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		// The dialog name fills both placeholders, and only spaces are then escaped; for
		// dialogName Go Pro the path ends in /Go%20Pro/v1/Go%20Pro.json. Other characters are left
		// as they are.
		String url = String.format("http://static.example/monetization/Android/%s/v1/%s.json", dialogName, dialogName).replace(" ", "%20");

		return (SyvoVikProDto) WebClient.getInstance().performApiHttp(url, WebClient.HttpType.HTTP_GET, params, DtoTypes.DIALOG_MONETIZATION_DATA);
	}

	/**
	 * Builds a fixed listing with a single tier, id 2, named "SyvoVik Pro", and status "ok".
	 */
	private ListProductsDto mockListProductsDto() {

		// Each product below gets its duration in seconds through TimeUnit, and a tierId of 2 that
		// matches the tier built at the end.
		ListProductsDto.TierDto.ProductDto prod1 = new ListProductsDto.TierDto.ProductDto();
		// 7 days give 604800 seconds.
		prod1.durationSeconds = TimeUnit.DAYS.toSeconds(7);
		prod1.internalProductId = 3;
		prod1.name = "per week";
		prod1.productId = "co.play.all.pro.ia3.20130925.coco";
		// Products offered for purchase carry a purchase time and a time left of zero; only the
		// active one below has nonzero values.
		prod1.purchasedAt = 0L;
		prod1.status = "forPurchase";
		prod1.storeProductId = "co.play.all.pro.ia3.20130925.coco";
		prod1.tierId = 2;
		prod1.timeLeftSeconds = 0;

		ListProductsDto.TierDto.ProductDto prod2 = new ListProductsDto.TierDto.ProductDto();
		// 31 days give 2678400 seconds.
		prod2.durationSeconds = TimeUnit.DAYS.toSeconds(31);
		prod2.internalProductId = 4;
		prod2.name = "per month";
		prod2.productId = "co.play.all.pro.ia2.20130925.coco";
		prod2.purchasedAt = (System.currentTimeMillis() - TimeUnit.DAYS.toMillis(31) - TimeUnit.DAYS.toSeconds(3) + TimeUnit.HOURS.toSeconds(2)) / 1000;
		prod2.status = "active";
		prod2.storeProductId = "co.play.all.pro.ia2.20130925.coco";
		prod2.tierId = 2;
		// 3 days plus 2 hours give 259200 + 7200 = 266400 seconds left.
		prod2.timeLeftSeconds = TimeUnit.DAYS.toSeconds(3) + TimeUnit.HOURS.toSeconds(2);

		ListProductsDto.TierDto.ProductDto prod3 = new ListProductsDto.TierDto.ProductDto();
		// 10 minutes give 600 seconds.
		prod3.durationSeconds = TimeUnit.MINUTES.toSeconds(10);
		prod3.internalProductId = 5;
		prod3.name = "QA 10 min";
		prod3.productId = "co.play.all.pro.ia2.20130925.test";
		prod3.purchasedAt = 0L;
		prod3.status = "forPurchase";
		prod3.storeProductId = "co.play.all.pro.ia2.20130925.test";
		prod3.tierId = 2;
		prod3.timeLeftSeconds = 0;

		ListProductsDto.TierDto.ProductDto prod4 = new ListProductsDto.TierDto.ProductDto();
		prod4.durationSeconds = TimeUnit.HOURS.toSeconds(1);
		prod4.internalProductId = 6;
		prod4.name = "per year";
		prod4.productId = "co.play.all.pro.ia3.20130925.coco";
		prod4.purchasedAt = 0L;
		prod4.status = "forPurchase";
		prod4.storeProductId = "co.play.all.pro.ia3.20130925.coco";
		prod4.tierId = 2;
		prod4.timeLeftSeconds = 0;

		ListProductsDto.TierDto.ProductDto prod5 = new ListProductsDto.TierDto.ProductDto();
		prod5.durationSeconds = TimeUnit.MINUTES.toSeconds(1);
		prod5.internalProductId = 7;
		prod5.name = "QA 1 min";
		prod5.productId = "CO.AAPL.iPA.PRO.IA3.20130419.TEST";
		prod5.purchasedAt = 0L;
		prod5.status = "forPurchase";
		prod5.storeProductId = "com.syvovik.iap.test4";
		prod5.tierId = 2;
		prod5.timeLeftSeconds = 0;

		// The listing keeps the order in which the products are added.
		List<ListProductsDto.TierDto.ProductDto> productDtoList = new ArrayList<ListProductsDto.TierDto.ProductDto>();
		productDtoList.add(prod1);
		productDtoList.add(prod2);
		productDtoList.add(prod3);
		productDtoList.add(prod4);

		// The tier wraps the product list, and the response wraps a one-element tier list, so
		// callers reading tiers.get(0).products see the products above.
		ListProductsDto listProductsDto = new ListProductsDto();
		ListProductsDto.TierDto tierDto = new ListProductsDto.TierDto();
		tierDto.name = "SyvoVik Pro";
		tierDto.tierId = 2;
		tierDto.products = productDtoList;
		List<ListProductsDto.TierDto> tierDtoList = new ArrayList<ListProductsDto.TierDto>();
		tierDtoList.add(tierDto);
		listProductsDto.status = "ok";
		listProductsDto.tiers = tierDtoList;

		return listProductsDto;
	}
}
