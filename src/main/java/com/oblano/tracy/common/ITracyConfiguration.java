package com.oblano.tracy.common;

/**
 * The class transformer that ConfigurationLocator hands out, with the name of its aspect locator.
 */
public interface ITracyConfiguration extends IClassTransformer {
   public void setAspectLocatorClassName(String i_theAspectLocatorClassName);
}
