// Stand-in for the mediation ad SDK: no ad service behind it; like an offline device, every load
// fails with "no fill", nothing is ever ready and no reward is ever granted.
package adplacement;

/** The placement a rewarded video grants; this stand-in never grants one. */
public class AdPlacement {
}
