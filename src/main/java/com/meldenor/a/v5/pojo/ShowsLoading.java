/*
 * Nests a single-method callback interface that takes a boolean show flag.
 */
package com.meldenor.a.v5.pojo;

public class ShowsLoading {

    public interface showsLoading {
        public void showLoading(boolean show);
    }
}
