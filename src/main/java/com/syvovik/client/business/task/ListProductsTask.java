package com.syvovik.client.business.task;

import android.content.pm.PackageManager;

import com.syvovik.client.business.SyvoVikLogic;
import com.syvovik.client.business.callback.GenericResponseHandler;
import com.syvovik.client.business.exception.SyvoVikException;
import com.syvovik.client.business.exception.VabException;
import com.syvovik.client.business.service.billing.ProductsRequests;
import com.syvovik.client.business.webclient.model.dto.ListProductsDto;
import com.syvovik.client.presentation.SyvoVikApplication;

import java.io.IOException;

/**
 * Lists the products from the platform. When listing active products, the
 * first tier is stored as the active tier of the application.
 */
public class ListProductsTask
		extends
		BackgroundTask<ListProductsDto, Void, GenericResponseHandler<ListProductsDto>>
{
	private final ProductsRequests.FilterType filter;
	private final boolean showFree;
	
	/**
	 * Initialize the task to list products. If a filter is passed the product
	 * list will contain only products marked with this filter.
	 * 
	 * @param filter
	 * @param showFree
	 *            whether free products are included in the list.
	 */
	public ListProductsTask(ProductsRequests.FilterType filter,
			boolean showFree)
	{
		this.filter = filter;
		this.showFree = showFree;
	}
	
	@Override
	protected Result<ListProductsDto> handleExecution() throws IOException,
			VabException, SyvoVikException, InterruptedException,
			PackageManager.NameNotFoundException
	{
		Result<ListProductsDto> result = new Result<ListProductsDto>();
		
		ProductsRequests productsRequests = SyvoVikLogic.getInstance()
				.getProductsRequests();
		
		final ListProductsDto productsDto = productsRequests.listProducts(
				filter, showFree);
		
		// The active tier changes only for ACTIVE listings whose tier list is non-null, non-empty
		// and has a non-null first entry. Otherwise, and for any other filter, the previous active
		// tier stays.
		if (filter == ProductsRequests.FilterType.ACTIVE && productsDto.tiers != null
				&& !productsDto.tiers.isEmpty()
				&& productsDto.tiers.get(0) != null)
		{
			SyvoVikApplication.getInstance()
					.setActiveTier(productsDto.tiers.get(0));
		}
		
		// The full listing is returned whether or not the active tier was updated.
		result.setPayload(productsDto);
		return result;
	}
}
