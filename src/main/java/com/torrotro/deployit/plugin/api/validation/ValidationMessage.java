/*
 * One validation problem, tied to an item id and a property name.
 */
package com.torrotro.deployit.plugin.api.validation;

import java.io.*;

public record ValidationMessage(String ciId, String propertyName, String message) implements Serializable {
}
