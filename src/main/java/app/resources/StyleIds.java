/*
 * One mutable static int identifier for the default style.
 */
package app.resources;

public abstract class StyleIds {
    public static int defaultStyleId = 2132213780;
}
