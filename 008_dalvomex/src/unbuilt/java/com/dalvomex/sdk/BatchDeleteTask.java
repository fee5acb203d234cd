/*
 * Handles the reply to a batch file delete and clears the local data of each file the server
 * reports as deleted. When is_all_deleted is true, every file in the list is cleared and success
 * is delivered. Otherwise only files whose remote path appears in deleted_paths are cleared, and
 * the batchFailed error is delivered, so a partial delete still updates the deleted files.
 */
package com.dalvomex.sdk;

import com.dalvomex.MLCallback;
import com.dalvomex.MLPrivateFile;
import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLExceptionHandler;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Task to Batch delete file from cloud.
 *
 */
class BatchDeleteTask extends BaseTask {
	private MLCallback<Void> callback;
	private List<MLPrivateFile> files;
	
	BatchDeleteTask(List<MLPrivateFile> files, MLCallback<Void>callback) {
		this.callback = callback;
		this.files = files;
	}
	
	@Override
	public void execute2() {
		try {
			
			JSONObject response = executeForObject();
			
			request.validateResponse(response);
			
			if (response.getBoolean("is_all_deleted")) {
				for ( MLPrivateFile file : files ) {
					file.setData(new JSONObject());
				}
				deliverSuccess(callback, null);
			} else {
				JSONArray deletedPaths = response.getJSONArray("deleted_paths");
				int size = deletedPaths.length();
				
				for (int i=0; i<size; ++i) {
					Object object = deletedPaths.get(i);
					// Non-string entries in deleted_paths are skipped rather than failing the
					// whole reply.
					if ( !(object instanceof String) ) {
						continue;
					}
					// Every file whose remote path equals the entry is cleared, so duplicate paths
					// in the list are all cleared.
					for ( MLPrivateFile file : files ){
						if (object.equals(file.getRemotePath())) {
							file.setData(new JSONObject());
						}
					}
				}
				deliverError(callback, MLExceptionHandler.batchFailed());
			}
		} catch (MLException e) {
			deliverError(callback, e);
		} catch (JSONException e) {
			// A missing key or wrong type in the reply is raised to the caller as parseJsonError
			// rather than delivered to the callback.
			throw MLExceptionHandler.parseJsonError(e);
		}
	}

}
