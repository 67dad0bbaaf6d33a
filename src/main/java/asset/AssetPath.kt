/*
 * Lets asset code refer to resource.PathResourceLocator by the name AssetPath.
 */
package asset

typealias AssetPath = resource.PathResourceLocator
