package com.dalvomex;

import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.utils.DeviceInfo;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * 
 * MLFaqManager is a manager for MLFAQ. You need to use the method to get MLFAQs
 *
 */
public final class MLFaqManager {
	
	private MLFaqManager() { }
	
	/**
	 * Sorts in place. Higher "seq" comes first. On equal seq, the more recently updated item comes
	 * first. If both update times are null, titles are compared in reverse alphabetical order. Any
	 * other tie compares as equal.
	 */
	private static <T extends MLObject> void sort(List<T> list) {
		Collections.sort(list, new Comparator<T>() {
			@Override
			public int compare(T lhs, T rhs) {
				Number lSeq = lhs.getNumber("seq");
				Number rSeq = rhs.getNumber("seq");
				if (lSeq.doubleValue() == rSeq.doubleValue()) {
					Date l = lhs.getUpdatedAt();
					Date r = rhs.getUpdatedAt();
					if (l != null && r != null) {
						// Newer first: when r is later than l, the result is positive, so lhs goes
						// after rhs (compared, not subtracted: a difference of more than ~25 days
						// does not fit an int).
						return r.compareTo(l);
					} else if (l == r) {
						String lTitle = lhs.getString("title");
						String rTitle = rhs.getString("title");
						if (lTitle != null && rTitle != null) {
							return rTitle.compareTo(lTitle);
						}
					}
				}
				// Descending by seq. For lhs seq 3 and rhs seq 1, 1 - 3 = -2 puts lhs first.
				return (int) (rSeq.doubleValue() - lSeq.doubleValue());
			}
		});
	}
	
	/**
	 * Find all sections belong to the appid asynchronously. 
	 * @param callback The callback to indicate the result of the operation.
	 */
	public static void findSectionsByAppId(final FindCallback<MLFaqSection> callback) {
		// The query is built and executed on the cloudDataService executor, not on the calling
		// thread.
		DalvoMex.cloudDataService.execute(new Runnable() {
			@Override
			public void run() {
				MLQuery<MLFaqSection> query = MLQuery.getQuery(MLFaqSection.class);
				Command command = FaqCommandCreator.constructQuerySections(query, new FindCallback<MLFaqSection>() {
					@Override
					public void done(List<MLFaqSection> mlQueryResult, MLException e) {
						List<MLFaqSection> result = null;
						if (e == null) {
							result = mlQueryResult;
							// An empty list is reported as a not-found error with a null result,
							// so the callback never receives an empty list.
							if (result.isEmpty()) {
								result = null;
								e = MLExceptionHandler.notFound();
							} else {
								sort(result);
							}
						}
						callback.internalDone(result, e);
					}
				});
				
				command.execute();
			}
		});
	}
	
	/**
	 * Find all MLFAQ based on the FAQ Section ID asynchronously
	 * @param sectionId Indicate the faq section id.
	 * @param callback The callback to indicate the result of the operation.
	 */
	public static void findSectionItems(final String sectionId, final FindCallback<MLFaqItem> callback) {
		DalvoMex.cloudDataService.execute(new Runnable() {
			@Override
			public void run() {
				MLQuery<MLFaqItem> query = MLQuery.getQuery(MLFaqItem.class);
				query.whereEqualTo("sectionId", sectionId);
				// The result is handled the same way as sections: empty becomes not found,
				// otherwise it is sorted.
				Command command = FaqCommandCreator.constructQueryItems(query, new FindCallback<MLFaqItem>() {
					@Override
					public void done(List<MLFaqItem> mlQueryResult, MLException e) {
						List<MLFaqItem> result = null;
						if (e == null) {
							result = mlQueryResult;
							if (result.isEmpty()) {
								result = null;
								e = MLExceptionHandler.notFound();
							} else {
								sort(result);
							}
						}
						callback.internalDone(result, e);
					}
				});
				command.execute();
			}
		});
	}
	
	/**
	 * Get MLFAQ by ID asynchronously
	 * @param itemId Indicate the faq item id.
	 * @param callback The callback to indicate the result of the operation.
	 */
	public static void getItem(final String itemId, final GetCallback<MLFaqItem> callback) {
		DalvoMex.cloudDataService.execute(new Runnable() {
			@Override
			public void run() {
				MLQuery<MLFaqItem> query = MLQuery.getQuery(MLFaqItem.class);
				// Looks up by objectId. Only the first match is passed to the callback.
				query.whereEqualTo("objectId", itemId);
				Command command = FaqCommandCreator.constructQueryItems(query, new FindCallback<MLFaqItem>() {
					
					@Override
					public void done(List<MLFaqItem> mlQueryResult, MLException e) {
						if (e != null) {
							if (callback != null) {
								callback.internalDone(null, e);
							}
						} else if (callback == null) {
							return;
						} else if (mlQueryResult.isEmpty()) {
							callback.internalDone(null, MLExceptionHandler.notFound());
						} else {
							callback.internalDone(mlQueryResult.get(0), null);
						}
					}
					
				});
				command.execute();
			}
			
		});
		
	}
	
	/**
	 * Use full text search to query FAQ items asynchronously.
	 * @param pq Required. The value of full text search query keyword.
	 * @param callback The callback to indicate the result of the operation.
	 */
	public static void fullTextSearchItems(final String pq, final FindCallback<MLFaqItem> callback) {
		DalvoMex.cloudDataService.execute(new Runnable() {
			@Override
			public void run() {
				// The keyword goes as it is; FaqCommandCreator adds the "langCode" parameter itself.
				Command command = FaqCommandCreator.constructFullTextSearchItems(pq, new FindCallback<MLFaqItem>() {
					@Override
					public void done(List<MLFaqItem> mlQueryResult,
										MLException e) {
						List<MLFaqItem> result = null;
						if (e == null) {
							result = mlQueryResult;
							if (result.isEmpty()) {
								result = null;
								e = MLExceptionHandler.notFound();
							} else {
								sort(result);
							}
						}
						callback.internalDone(result, e);
					}
				});
				command.execute();
			}
		});
	}
}
