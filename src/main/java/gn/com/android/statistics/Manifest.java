/*
 * Holds the name string of the app's custom RECEIVE permission.
 */
package gn.com.android.statistics;

public final class Manifest {
  public static final class permission {
    public static final java.lang.String RECEIVE = "gn.com.android.Statistics.permission.RECEIVE";
  }
}
