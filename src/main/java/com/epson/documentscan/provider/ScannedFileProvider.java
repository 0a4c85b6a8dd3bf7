/*
 * Concrete, empty subclass of IAFileProvider that inherits all of its behaviour.
 */
package com.epson.documentscan.provider;

public class ScannedFileProvider extends IAFileProvider {}
