// Stand-in for the Audience Network SDK: no ad service behind it; like an offline device, every load
// fails with "no fill" and nothing is ever loaded or shown.
package com.facebook.ads;

/** An ad that reports to a listener. */
public interface Ad {
}
