// Stand-in for the data model API's class definition: a plain bean holding a data-model class name,
// its parent class and its attribute names, serialized as JSON through its getters.
package com.exalead.apollo.datamodel.api;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * Definition of a data-model class: its fully qualified name, the fully qualified name of the class
 * it derives from (if any) and the names of its attributes.
 */
@Immutable
public final class ClassDefinition {

    @Nonnull
    private final String name;

    @Nullable
    private final String parentName;

    @Nonnull
    private final List<String> attributeNames;

    /**
     * @param name the fully qualified class name
     * @param parentName the fully qualified name of the parent class, null if none
     * @param attributeNames the attribute names
     */
    public ClassDefinition(final String name, final String parentName, final List<String> attributeNames) {
        this.name = Objects.requireNonNull(name, "name");
        this.parentName = parentName;
        this.attributeNames = List.copyOf(Objects.requireNonNull(attributeNames, "attributeNames"));
    }

    public String getName() {
        return name;
    }

    public String getParentName() {
        return parentName;
    }

    public List<String> getAttributeNames() {
        return attributeNames;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ClassDefinition)) {
            return false;
        }
        final ClassDefinition other = (ClassDefinition) obj;
        return name.equals(other.name) && Objects.equals(parentName, other.parentName)
                && attributeNames.equals(other.attributeNames);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, parentName, attributeNames);
    }

    @Override
    public String toString() {
        return "ClassDefinition [name=" + name + ", parentName=" + parentName + ", attributeNames=" + attributeNames
                + "]";
    }
}
