/*
 * Base type for vector items, with a title and a description that are both null by default.
 */
package com.garsarel.map;

public class EfbVector {
    public String title;
    public String description;
}
