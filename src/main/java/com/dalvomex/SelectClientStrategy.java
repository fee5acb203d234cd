/*
 * Creates a new MLVolleyClient on every newClient call, with no caching.
 */
package com.dalvomex;

class SelectClientStrategy {
  public MLClient newClient() {
    return new MLVolleyClient();
  }
}
