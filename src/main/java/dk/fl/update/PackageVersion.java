/*
 * A Version that also records which package it was read from.
 */
package dk.fl.update;

public class PackageVersion extends Version {
	public String packageName = "";

	public PackageVersion(String version) {
		super(version);
	}
}
