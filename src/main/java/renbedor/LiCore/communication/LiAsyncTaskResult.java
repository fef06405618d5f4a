package renbedor.LiCore.communication;

import renbedor.LiCore.LiErrorHandler;
import renbedor.LiJson.LiJSONException;

/**
 * What a background request hands to its callbacks: the result, or the error.
 */
class LiAsyncTaskResult<T> {

	/**
	 * Each constructor sets only one of result and error; the other stays null.
	 */
	T result;
	LiErrorHandler error;

	LiAsyncTaskResult(T result) {
		this.result = result;
	}

	LiAsyncTaskResult(LiErrorHandler error) {
		this.error = error;
	}

	LiAsyncTaskResult(LiJSONException e) {
		// A JSON failure is reported as INPUT_VALUES_ERROR, with the exception kept as its cause.
		this.error = new LiErrorHandler(LiErrorHandler.RenbedorResponse.INPUT_VALUES_ERROR, e.getMessage(), e);
	}
}
