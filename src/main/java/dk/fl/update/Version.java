package dk.fl.update;

import org.json.JSONException;
import org.json.JSONObject;

public class Version implements Comparable<Version> {
	public String version;
	public String apkLink;
	public Boolean deprecated;
	public Boolean force;

	public Version(String version) {
		this.version = version;
		this.apkLink = "";
		this.deprecated = false;
		this.force = false;
	}

	public Version(String version, JSONObject json) throws JSONException {
		this(version);
		this.apkLink = json.getString("apkLink");
		this.force = json.has("force") && json.getBoolean("force");
		this.deprecated = json.has("deprecated") && json.getBoolean("deprecated");
	}

  public static int versionCompare(String str1, String str2) {
    if(str1.isEmpty()) {
      str1 = "0";
    }
    if(str2.isEmpty()) {
      str2 = "0";
    }

    String[] vals1 = str1.split("\\.");
    String[] vals2 = str2.split("\\.");

    int i = 0;
    // set index to first non-equal ordinal or length of shortest version string
    while (i < vals1.length && i < vals2.length && vals1[i].equals(vals2[i])) {
      i++;
    }

    // compare first non-equal ordinal number
    if (i < vals1.length && i < vals2.length) {
      int diff = Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i]));
      return Integer.signum(diff);
    }
    else {
      // the strings are equal or one string is a substring of the other
      // e.g. "1.2.3" = "1.2.3" or "1.2.3" < "1.2.3.4"
      return Integer.signum(vals1.length - vals2.length);
    }
  }

  public int compareTo(String other) {
    return versionCompare(this.version, other);
  }

	@Override
	public int compareTo(Version other) {
		return compareTo(other.version);
	}
}
