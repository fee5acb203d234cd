/*
 * Static entry points for FAQ data. Each method passes its request to DalvoMex.f and wraps the
 * caller's callback, which may be null. Section lists and section-item lists are sorted in place
 * with sortByLatest before the callback sees them, even on error. Single items and full-text
 * search results are passed on as received.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public final class MLFaqManager {

    private MLFaqManager() {}

    // sort by seq, then by update time, then by title, all descending
    private static <T extends MLObject> void sortByLatest(List<T> results) {
        // A null list is left as is, so the sort can run before any error check in the callbacks.
        if (results == null) {
            return;
        }
        Collections.sort(results, new Comparator<T>() {
            @Override
            public int compare(T mlObject, T mlObject2) {
                Number seq1 = mlObject.getNumber("seq");
                Number seq2 = mlObject2.getNumber("seq");
                // Seqs compare by double value, and when they are equal, two non-null dates order
                // newest first. If exactly one date is null, neither branch returns and the seq
                // difference below gives 0, so the pair counts as equal.
                if (seq1.doubleValue() == seq2.doubleValue()) {
                    Date date1 = mlObject.getUpdatedAt();
                    Date date2 = mlObject2.getUpdatedAt();
                    if (date1 != null && date2 != null) {
                        return date2.compareTo(date1);
                    } else if (date1 == date2) {
                        String title1 = mlObject.getString("title");
                        String title2 = mlObject2.getString("title");
                        if (title1 != null && title2 != null) {
                            return title2.compareTo(title1);
                        }
                    }
                }

                // Sorts descending by seq: seq 3 against 1 returns 2, so 3 sorts first. The cast
                // truncates, so 1.5 against 1.2 gives 0 and they tie.
                return (int) (seq2.doubleValue() - seq1.doubleValue());
            }
        });
    }

    public static void findSectionsByAppId(final FindCallback<MLFaqSection> callback) {
        DalvoMex.f.a(new FindCallback<MLFaqSection>() {
            @Override
            public void done(List<MLFaqSection> results, MLException e) {
                // sort the results
                sortByLatest(results);
                if (callback != null) {
                    callback.done(results, e);
                }
            }
        });
    }

    public static void findSectionItems(String objectId, final FindCallback<MLFaqItem> callback) {
        DalvoMex.f.a(objectId, new FindCallback<MLFaqItem>() {
            @Override
            public void done(List<MLFaqItem> results, MLException e) {
                // sort the results
                sortByLatest(results);
                if (callback != null) {
                    callback.done(results, e);
                }
            }
        });
    }

    public static void getItem(String id, final GetCallback<MLFaqItem> callback) {
        DalvoMex.f.a(id, new GetCallback<MLFaqItem>() {
            @Override
            public void done(MLFaqItem object, MLException e) {
                if (callback != null) {
                    callback.done(object, e);
                }
            }
        });
    }

    public static void fullTextSearchItems(String queryString, final FindCallback<MLFaqItem> callback) {
        DalvoMex.f.b(queryString, new FindCallback<MLFaqItem>() {
            @Override
            public void done(List<MLFaqItem> results, MLException e) {
                if (callback != null) {
                    callback.done(results, e);
                }
            }
        });
    }
}
