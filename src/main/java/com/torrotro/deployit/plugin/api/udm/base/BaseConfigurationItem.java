/*
 * Base state of every stored configuration item: path id, internal id, secured item id,
 * last-modified time, validation messages and external properties. It is Serializable because the
 * repository deep-copies items by serialization, so the fields that subclasses add must be
 * serializable as well.
 */
package com.torrotro.deployit.plugin.api.udm.base;

import com.torrotro.deployit.plugin.api.reflect.*;
import com.torrotro.deployit.plugin.api.udm.*;
import com.torrotro.deployit.plugin.api.validation.*;

import java.io.*;
import java.util.*;

public class BaseConfigurationItem implements ConfigurationItem, Serializable {
    private String id;
    private Integer $internalId;
    private Integer $securedCi;
    private Calendar $lastModified;
    /**
     * Final and created with the object, so the getters below never return null and hand out the
     * live list and map for callers to change.
     */
    private final List<ValidationMessage> $validationMessages = new ArrayList<>();
    private final Map<String, String> $externalProperties = new HashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Type getType() {
        // The type is derived from the runtime class each time instead of being stored, so a
        // subclass instance reports its own class's type.
        return Type.valueOf(getClass());
    }

    public Integer get$internalId() {
        return $internalId;
    }

    public void set$internalId(Integer $internalId) {
        this.$internalId = $internalId;
    }

    public Integer get$securedCi() {
        return $securedCi;
    }

    public void set$securedCi(Integer $securedCi) {
        this.$securedCi = $securedCi;
    }

    public Calendar get$lastModified() {
        return $lastModified;
    }

    public void set$lastModified(Calendar $lastModified) {
        this.$lastModified = $lastModified;
    }

    public List<ValidationMessage> get$validationMessages() {
        return $validationMessages;
    }

    public Map<String, String> get$externalProperties() {
        return $externalProperties;
    }
}
