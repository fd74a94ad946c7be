/*
 * Map from property name to expected value, used as query filters compared as text.
 */
package com.torrotro.deployit.engine.api.dto;

import java.util.*;

public class ConfigurationItemProperties extends HashMap<String, String> {
}
