/*
 * Feeds a list view with one row per supported auth service, showing its display name and an icon
 * that NetworkImageView loads using the service id. A null list is treated as empty, and rows
 * handed back by the list view are reused instead of being inflated again.
 */
package com.syvovik.client.presentation.settings;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvovik.client.R;
import com.syvovik.client.business.webclient.model.dto.SupportedAuthServicesDto;
import com.syvovik.client.presentation.widget.NetworkImageView;

import java.util.List;

/**
 * Adapter for the auth services
 */
public class AuthServicesAdapter extends BaseAdapter {

	private List<SupportedAuthServicesDto.AuthServiceDto> services;
	private Activity context;

	public AuthServicesAdapter(List<SupportedAuthServicesDto.AuthServiceDto> services, Activity context) {
		this.context = context;
		this.services = services;
	}

	@Override
	public int getCount() {
		return services == null ? 0 : services.size();
	}

	@Override
	public SupportedAuthServicesDto.AuthServiceDto getItem(int i) {
		// A null list gives null; with a list, an index outside its range throws from List.get.
		return services == null ? null : services.get(i);
	}

	@Override
	public long getItemId(int i) {
		// Every row reports id 0, so ids do not tell rows apart.
		return 0;
	}

	@Override
	public View getView(int i, View convertView, ViewGroup viewGroup) {

		RelativeLayout authServiceItem;

		if (convertView == null) {
			// A new row is inflated without a parent only when there is no recycled view to reuse.
			authServiceItem = (RelativeLayout) context.getLayoutInflater().inflate(R.layout.auth_services_item_lt, null);
		} else {
			authServiceItem = (RelativeLayout) convertView;
		}

		// Reads the list directly. The list view asks only for positions below getCount, which is
		// 0 for a null list, so a null list is never reached here.
		SupportedAuthServicesDto.AuthServiceDto authService = services.get(i);

		NetworkImageView imageView = (NetworkImageView) authServiceItem.findViewById(R.id.ap_auth_service_icon);
		TextView label = (TextView) authServiceItem.findViewById(R.id.ap_auth_service_label);

		label.setText(authService.displayName);
		// The icon is requested by the service id, not by a URL.
		imageView.setNetworkBitmap(authService.authServiceId);

		return authServiceItem;
	}
}
