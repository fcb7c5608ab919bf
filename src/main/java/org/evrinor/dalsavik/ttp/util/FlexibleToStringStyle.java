package org.evrinor.dalsavik.ttp.util;

import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.builder.ToStringStyle;

public class FlexibleToStringStyle extends ToStringStyle {
    private static final long serialVersionUID = -496681766007025960L;

    /**
     * Produces output such as "Foo[a=1, b=2]": the simple class name and no identity hash code,
     * with the library's default "[" and "]" around the fields.
     */
    public static final ToStringStyle THS_TO_STRING_STYLE = builder().setUseShortClassName(true).setUseIdentityHashCode(false).setFieldSeparator(", ").build();

    /**
     * Instances are meant to be created through builder(), which configures the protected setters
     * of ToStringStyle.
     */
    protected FlexibleToStringStyle() {
    }

    @Override
    protected String getShortClassName(final Class<?> cls) {
    	String shortClassName = ClassUtils.getShortClassName(cls);
    	// ClassUtils keeps the enclosing class for nested types, e.g. "Outer.Inner". Removing
    	// everything up to the last dot leaves only "Inner".
    	return shortClassName.replaceAll(".*\\.", "");
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder implements org.apache.commons.lang3.builder.Builder<ToStringStyle> {

       private final FlexibleToStringStyle style;

       /**
        * Each builder owns exactly one style instance, and every setter mutates that instance
        * directly.
        */
       private Builder() {
           this.style = new FlexibleToStringStyle();
       }

       /**
        * Set whether to use the class name.
        *
        * @param useClassName The useClassName flag.
        * @return {@code this} instance.
        * @see ToStringStyle#setUseClassName(boolean)
        */
       public Builder setUseClassName(final boolean useClassName) {
           style.setUseClassName(useClassName);
           return this;
       }

       /**
        * Set whether to use the short class name.
        *
        * @param useShortClassName The useShortClassName flag.
        * @return {@code this} instance.
        * @see ToStringStyle#setUseShortClassName(boolean)
        */
       public Builder setUseShortClassName(final boolean useShortClassName) {
           style.setUseShortClassName(useShortClassName);
           return this;
       }

       /**
        * Set whether to use the identity hash code.
        *
        * @param useIdentityHashCode The useIdentityHashCode flag.
        * @return {@code this} instance.
        * @see ToStringStyle#setUseIdentityHashCode(boolean)
        */
       public Builder setUseIdentityHashCode(final boolean useIdentityHashCode) {
           style.setUseIdentityHashCode(useIdentityHashCode);
           return this;
       }

       /**
        * Set whether to use the field names.
        *
        * @param useFieldNames The useFieldNames flag.
        * @return {@code this} instance.
        * @see ToStringStyle#setUseFieldNames(boolean)
        */
       public Builder setUseFieldNames(final boolean useFieldNames) {
           style.setUseFieldNames(useFieldNames);
           return this;
       }

       /**
        * Set whether to use the default full detail.
        *
        * @param defaultFullDetail The defaultFullDetail flag.
        * @return {@code this} instance.
        * @see ToStringStyle#setDefaultFullDetail(boolean)
        */
       public Builder setDefaultFullDetail(final boolean defaultFullDetail) {
           style.setDefaultFullDetail(defaultFullDetail);
           return this;
       }

       /**
        * Set whether to use the array content detail.
        *
        * @param arrayContentDetail The arrayContentDetail flag.
        * @return {@code this} instance.
        * @see ToStringStyle#setArrayContentDetail(boolean)
        */
       public Builder setArrayContentDetail(final boolean arrayContentDetail) {
           style.setArrayContentDetail(arrayContentDetail);
           return this;
       }

       /**
        * Set the array start text.
        *
        * @param arrayStart the array start text, null sets empty string.
        * @return {@code this} instance.
        * @see ToStringStyle#setArrayStart(String)
        */
       public Builder setArrayStart(final String arrayStart) {
           style.setArrayStart(arrayStart);
           return this;
       }

       /**
        * Set the array end text.
        *
        * @param arrayEnd the array end text, null sets empty string.
        * @return {@code this} instance.
        * @see ToStringStyle#setArrayEnd(String)
        */
       public Builder setArrayEnd(final String arrayEnd) {
           style.setArrayEnd(arrayEnd);
           return this;
       }

       /**
        * Set the array separator text.
        *
        * @param arraySeparator the array separator text, null sets empty string.
        * @return {@code this} instance.
        * @see ToStringStyle#setArraySeparator(String)
        */
       public Builder setArraySeparator(final String arraySeparator) {
           style.setArraySeparator(arraySeparator);
           return this;
       }

       /**
        * Set the content start text.
        *
        * @param contentStart the content start text, null sets empty string.
        * @return {@code this} instance.
        * @see ToStringStyle#setContentStart(String)
        */
       public Builder setContentStart(final String contentStart) {
           style.setContentStart(contentStart);
           return this;
       }

       /**
        * Set the content end text.
        *
        * @param contentEnd the content end text, null sets empty string.
        * @return {@code this} instance.
        * @see ToStringStyle#setContentEnd(String)
        */
       public Builder setContentEnd(final String contentEnd) {
           style.setContentEnd(contentEnd);
           return this;
       }

       /**
        * Set the field name value separator text.
        *
        * @param fieldNameValueSeparator the field name value separator text, null sets empty string.
        * @return {@code this} instance.
        * @see ToStringStyle#setFieldNameValueSeparator(String)
        */
       public Builder setFieldNameValueSeparator(final String fieldNameValueSeparator) {
           style.setFieldNameValueSeparator(fieldNameValueSeparator);
           return this;
       }

       /**
        * Set the field separator text.
        *
        * @param fieldSeparator the field separator text, null sets empty string.
        * @return {@code this} instance.
        * @see ToStringStyle#setFieldSeparator(String)
        */
       public Builder setFieldSeparator(final String fieldSeparator) {
           style.setFieldSeparator(fieldSeparator);
           return this;
       }

       /**
        * Set whether the field separator should be added before any other fields.
        *
        * @param fieldSeparatorAtStart whether the field separator should be added before any other fields.
        * @return {@code this} instance.
        * @see ToStringStyle#setFieldSeparatorAtStart(boolean)
        */
       public Builder setFieldSeparatorAtStart(final boolean fieldSeparatorAtStart) {
           style.setFieldSeparatorAtStart(fieldSeparatorAtStart);
           return this;
       }

       /**
        * Set whether the field separator should be added after any other fields.
        *
        * @param fieldSeparatorAtEnd whether the field separator should be added after any other fields.
        * @return {@code this} instance.
        * @see ToStringStyle#setFieldSeparatorAtEnd(boolean)
        */
       public Builder setFieldSeparatorAtEnd(final boolean fieldSeparatorAtEnd) {
           style.setFieldSeparatorAtEnd(fieldSeparatorAtEnd);
           return this;
       }

       /**
        * Set the text to output when null found.
        *
        * @param nullText the text to output when null found, null sets empty string.
        * @return {@code this} instance.
        * @see ToStringStyle#setNullText(String)
        */
       public Builder setNullText(final String nullText) {
           style.setNullText(nullText);
           return this;
       }

       /**
        * Set the text to output when a Collection, Map or array size is output.
        *
        * <p>This is output before the size value.</p>
        *
        * @param sizeStartText the start text, null sets empty string.
        * @return {@code this} instance.
        * @see ToStringStyle#setSizeStartText(String)
        */
       public Builder setSizeStartText(final String sizeStartText) {
           style.setSizeStartText(sizeStartText);
           return this;
       }

       /**
        * Sets the end text to output when a Collection, Map or array size is
        * output.
        *
        * <p>This is output after the size value.</p>
        *
        * @param sizeEndText the end text, null sets empty string.
        * @return {@code this} instance.
        * @see ToStringStyle#setSizeEndText(String)
        */
       public Builder setSizeEndText(final String sizeEndText) {
           style.setSizeEndText(sizeEndText);
           return this;
       }

       /**
        * Sets the start text to output when an <code>Object</code> is
        * output in summary mode.
        *
        * @param summaryObjectStartText the start text, null sets empty string.
        * @return {@code this} instance.
        * @see ToStringStyle#setSummaryObjectStartText(String)
        */
       public Builder setSummaryObjectStartText(final String summaryObjectStartText) {
           style.setSummaryObjectStartText(summaryObjectStartText);
           return this;
       }

       /**
        * Sets the end text to output when an <code>Object</code> is output in
        * summary mode.
        *
        * @param summaryObjectEndText the end text, null sets empty string.
        * @return {@code this} instance.
        * @see ToStringStyle#setSummaryObjectEndText(String)
        */
       public Builder setSummaryObjectEndText(final String summaryObjectEndText) {
           style.setSummaryObjectEndText(summaryObjectEndText);
           return this;
       }

       @Override
       public ToStringStyle build() {
           // Every call returns the same instance, so a setter called after build() also changes
           // styles that were already handed out.
           return style;
       }
    }
    
    /**
     * Reformats bracketed toString output into indented lines, one field per line, with indent
     * spaces per nesting level. For example, pretty("Foo[a=1, b=[]]", 2) gives "Foo[\n  a=1,\n
     * b=[]\n]". Every '[', ']' and ',' counts as structure, including those inside field values.
     * Brackets must balance: a surplus ']' drives depth below zero, and repeat then throws
     * IllegalArgumentException. A negative indent fails the same way once depth is positive. Empty
     * input returns an empty string.
     */
    public static String pretty(final String input, final int indent) {
    	StringBuilder output = new StringBuilder();
    	int depth = 0;
    	
    	for (int i = 0; i < input.length(); i++) {
    		char c = input.charAt(i);

    		// This check must come before the general '[' case. An empty pair stays on one line
    		// and leaves depth unchanged, instead of opening a level with nothing inside.
    		if (c == '[' && i + 1 < input.length() && input.charAt(i + 1) == ']') {
    			i++;
    			output.append("[]");
    		} else if (c == '[') {
    			depth++;
    			output.append("[\n").append(" ".repeat(indent * depth));
    		} else if (c == ']') {
    			depth--;
    			output.append("\n").append(" ".repeat(indent * depth)).append("]");
    		} else if (c == ',') {
    			// Spaces after a comma are dropped because the newline and indent replace them.
    			// This matches the ", " field separator of THS_TO_STRING_STYLE.
    			while (i + 1 < input.length() && input.charAt(i + 1) == ' ') {
    				i++;
    			}
    			output.append(",\n").append(" ".repeat(indent * depth));
    		} else {
    			output.append(c);
    		}
    	}
    	return output.toString();
    }
}
