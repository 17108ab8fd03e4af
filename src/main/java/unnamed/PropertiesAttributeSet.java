/*
 * Adapts a Properties table to Android's AttributeSet interface. Every name-based lookup uses the
 * key made by concatenating namespace and name, so namespace "app:" with name "size" reads key
 * "app:size", and a null namespace puts the text "null" before the name. The index-based methods
 * and several others ignore their arguments and return a fixed false, 0 or null.
 */
package unnamed;

import android.util.AttributeSet;

import java.util.Arrays;
import java.util.Properties;

public final class PropertiesAttributeSet implements AttributeSet {
    private Properties properties;

    public PropertiesAttributeSet(Properties properties) {
        this.properties = properties;
    }

    @Override
    public final boolean getAttributeBooleanValue(int index, boolean defaultValue) {
        return false;
    }

    @Override
    public final boolean getAttributeBooleanValue(String namespace, String name, boolean defaultValue) {
        // Boolean.parseBoolean gives true only for "true" in any letter case; any other stored
        // text yields false, not defaultValue.
        return this.properties.containsKey(namespace + name) ? Boolean.parseBoolean(this.properties.getProperty(namespace + name)) : defaultValue;
    }

    @Override
    public final int getAttributeCount() {
        // Counts every stored property, whatever namespace its key was written with.
        return this.properties.size();
    }

    @Override
    public final float getAttributeFloatValue(int index, float defaultValue) {
        return 0;
    }

    @Override
    public final float getAttributeFloatValue(String namespace, String name, float defaultValue) {
        // A stored value that is not a number makes parseFloat throw NumberFormatException instead
        // of returning defaultValue.
        return this.properties.containsKey(namespace + name) ? Float.parseFloat(this.properties.getProperty(namespace + name)) : defaultValue;
    }

    @Override
    public final int getAttributeIntValue(int index, int defaultValue) {
        return 0;
    }

    @Override
    public final int getAttributeIntValue(String namespace, String name, int defaultValue) {
        // Integer.parseInt accepts no surrounding spaces and no decimals, so " 12" or "1.5" throws
        // NumberFormatException.
        return this.properties.containsKey(namespace + name) ? Integer.parseInt(this.properties.getProperty(namespace + name)) : defaultValue;
    }

    @Override
    public final int getAttributeListValue(int index, String[] options, int defaultValue) {
        return 0;
    }

    @Override
    public final int getAttributeListValue(String namespace, String attribute, String[] options, int defaultValue) {
        // The value's position in options; a missing key or a value not in options gives the
        // default.
        final int position = this.properties.containsKey(namespace + attribute) ? Arrays.asList(options).indexOf(this.properties.getProperty(namespace + attribute)) : -1;
        // For example, options {"low", "high"} with stored "high" give 1; if options holds
        // duplicates, the first match wins.
        return position != -1 ? position : defaultValue;
    }

    @Override
    public final String getAttributeName(int index) {
        return null;
    }

    @Override
    public final int getAttributeNameResource(int index) {
        return 0;
    }

    @Override
    public final int getAttributeResourceValue(int index, int defaultValue) {
        return 0;
    }

    @Override
    public final int getAttributeResourceValue(String namespace, String attribute, int defaultValue) {
        // Returns 0 even when the key exists, and defaultValue is not used.
        return 0;
    }

    @Override
    public final int getAttributeUnsignedIntValue(int index, int defaultValue) {
        return 0;
    }

    @Override
    public final int getAttributeUnsignedIntValue(String namespace, String attribute, int defaultValue) {
        return 0;
    }

    @Override
    public final String getAttributeValue(int index) {
        return null;
    }

    @Override
    public final String getAttributeValue(String namespace, String name) {
        // Gives null when the combined key is absent.
        return this.properties.getProperty(namespace + name);
    }

    @Override
    public final String getClassAttribute() {
        return null;
    }

    @Override
    public final String getIdAttribute() {
        return null;
    }

    @Override
    public final int getIdAttributeResourceValue(int index) {
        return 0;
    }

    @Override
    public final String getPositionDescription() {
        return null;
    }

    @Override
    public final int getStyleAttribute() {
        return 0;
    }
}
