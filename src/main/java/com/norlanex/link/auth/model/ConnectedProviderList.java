package com.norlanex.link.auth.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Names of the providers connected to a link user, as SocialProvider.getName() gives them.
 */
public class ConnectedProviderList {

    @SerializedName("providers")
    private List<String> providers = new ArrayList<>();

    public List<String> getProviders() {
        return providers;
    }
}
