/*
 * JNI glue for util/libHaru on Debian's libharu (libhpdf), standing in for the maker's "haru"
 * build: each libHaru instance writes one PDF, one page per JPEG at the JPEG's resolution.
 * Every call returns 0 on success.
 */
#include <jni.h>
#include <hpdf.h>
#include <stdlib.h>

#include "../jpeg_dpi.h"

/* The open documents, one per libHaru instance. */
typedef struct doc {
    jweak owner;
    HPDF_Doc pdf;
    struct doc *next;
} doc_t;

static doc_t *docs;

static void on_error(HPDF_STATUS error, HPDF_STATUS detail, void *data) {
}

static doc_t *find(JNIEnv *env, jobject self) {
    for (doc_t *d = docs; d != NULL; d = d->next) {
        if ((*env)->IsSameObject(env, d->owner, self)) {
            return d;
        }
    }
    return NULL;
}

static void close_doc(JNIEnv *env, jobject self) {
    for (doc_t **p = &docs; *p != NULL; p = &(*p)->next) {
        if ((*env)->IsSameObject(env, (*p)->owner, self)) {
            doc_t *d = *p;
            *p = d->next;
            HPDF_Free(d->pdf);
            (*env)->DeleteWeakGlobalRef(env, d->owner);
            free(d);
            return;
        }
    }
}

JNIEXPORT jint JNICALL Java_com_epson_documentscan_util_libHaru_initDoc(JNIEnv *env, jobject self) {
    close_doc(env, self);
    HPDF_Doc pdf = HPDF_New(on_error, NULL);
    if (pdf == NULL) {
        return -1;
    }
    HPDF_SetCompressionMode(pdf, HPDF_COMP_NONE);
    doc_t *d = malloc(sizeof(doc_t));
    d->owner = (*env)->NewWeakGlobalRef(env, self);
    d->pdf = pdf;
    d->next = docs;
    docs = d;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_epson_documentscan_util_libHaru_addPageUsingResolution(
        JNIEnv *env, jobject self, jstring path, jboolean isNotCompare) {
    doc_t *d = find(env, self);
    if (d == NULL) {
        return -1;
    }
    const char *file = (*env)->GetStringUTFChars(env, path, NULL);
    double dpi_x, dpi_y;
    jpeg_dpi(file, &dpi_x, &dpi_y);
    HPDF_Image image = HPDF_LoadJpegImageFromFile(d->pdf, file);
    (*env)->ReleaseStringUTFChars(env, path, file);
    if (image == NULL) {
        HPDF_ResetError(d->pdf);
        return -2;
    }
    HPDF_REAL width = HPDF_Image_GetWidth(image) * 72 / dpi_x;
    HPDF_REAL height = HPDF_Image_GetHeight(image) * 72 / dpi_y;
    HPDF_Page page = HPDF_AddPage(d->pdf);
    if (page == NULL) {
        return -3;
    }
    HPDF_Page_SetWidth(page, width);
    HPDF_Page_SetHeight(page, height);
    return HPDF_Page_DrawImage(page, image, 0, 0, width, height) == HPDF_OK ? 0 : -4;
}

JNIEXPORT jint JNICALL Java_com_epson_documentscan_util_libHaru_EndDoc(JNIEnv *env, jobject self, jstring path) {
    doc_t *d = find(env, self);
    if (d == NULL) {
        return -1;
    }
    const char *file = (*env)->GetStringUTFChars(env, path, NULL);
    HPDF_STATUS status = HPDF_SaveToFile(d->pdf, file);
    (*env)->ReleaseStringUTFChars(env, path, file);
    close_doc(env, self);
    return status == HPDF_OK ? 0 : -5;
}
