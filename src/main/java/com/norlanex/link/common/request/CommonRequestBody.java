package com.norlanex.link.common.request;

/**
 * Body of a request that carries no data of its own; it is sent as an empty JSON object. The
 * client facts go in the query string (see ApiClient).
 */
public class CommonRequestBody {
}
