/*
 * Empty class; the code here passes a new instance to each policy constructor.
 */
package com.valdetra.plugin.policy.dto;

public class PolicyInfo {
}
