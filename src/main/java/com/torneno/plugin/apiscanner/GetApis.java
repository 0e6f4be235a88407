/*
 * Declares one accessor for the set of Api values an implementation has gathered.
 */
package com.torneno.plugin.apiscanner;

import java.util.Set;

public interface GetApis {
    Set<Api> getApis();
}
