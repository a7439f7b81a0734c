// Stand-in for Google Play services (com.google.android.gms.plus.model.people.Person), for this
// build and its tests only.
package com.google.android.gms.plus.model.people;

public interface Person {

    String getId();

    String getDisplayName();
}
