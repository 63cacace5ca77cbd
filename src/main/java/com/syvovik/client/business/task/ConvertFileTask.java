/*
 * Asks the file-system requests of SyvoVikLogic to convert a viewable file to a target format and
 * returns the ConvertToDto it gets back. The target is picked from ConvertExtension, whose
 * constant name becomes the lowercase extension string sent with the request.
 */
package com.syvovik.client.business.task;

import android.content.pm.PackageManager;

import com.syvovik.client.business.SyvoVikLogic;
import com.syvovik.client.business.callback.GenericResponseHandler;
import com.syvovik.client.business.exception.SyvoVikException;
import com.syvovik.client.business.exception.VabException;
import com.syvovik.client.business.exception.web.InvalidResponseException;
import com.syvovik.client.business.service.filesystem.model.ViewableItem;
import com.syvovik.client.business.webclient.model.dto.ConvertToDto;

import java.io.IOException;

public class ConvertFileTask extends BackgroundTask<ConvertToDto, Void, GenericResponseHandler<ConvertToDto>> {
	private final ViewableItem file;
	private final String desiredExtension;

	public ConvertFileTask(ViewableItem file, ConvertExtension desiredExtension) {
		this.file = file;
		// Lowercases the enum constant name, for example PDF gives "pdf"; only this string reaches
		// convertFile, not the constant's contentType.
		this.desiredExtension = desiredExtension.name().toLowerCase();
	}

	@Override
	protected Result<ConvertToDto> handleExecution() throws InvalidResponseException, IOException, VabException, SyvoVikException, InterruptedException, PackageManager.NameNotFoundException {
		Result<ConvertToDto> result = new Result<ConvertToDto>();
		ConvertToDto convertResult = SyvoVikLogic.getInstance().getFileSystemTasks().convertFile(file, desiredExtension);
		result.setPayload(convertResult);

		return result;
	}

	/**
	 * Pairs each supported target format with its MIME type; PDF is the only constant.
	 */
	public static enum ConvertExtension {
		PDF("application/pdf");

		public final String contentType;

		ConvertExtension(String contentType) {
			this.contentType = contentType;
		}
	}
}
