/*
 * Stand-in for the native OCR pipeline library that VxOcr loads with
 * System.loadLibrary("mlkit_google_ocr_pipeline"). The recognizer stand-in in stubs/java does its
 * work through Debian's tesseract, so this library only has to exist and load; it exports nothing.
 */
