// Stand-in for the GrowthPush push SDK: the environment a client registers in.
package com.growthpush.model;

public enum Environment {
	development,
	production
}
