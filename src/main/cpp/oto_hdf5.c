/*
 * JNI bridge from Hdf5Native to libhdf5. Datasets grow along their first dimension:
 * type 0 int64, 1 float64 rows of `width`, 2 variable-length bytes, 3 uint8.
 * A width above 1 adds a second dimension. describe gives [type, rows, width...] or nothing.
 */
#include <hdf5.h>
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static void fail(JNIEnv *env, const char *what, const char *path) {
    char message[512];
    snprintf(message, sizeof message, "HDF5 %s failed: %s", what, path ? path : "");
    jclass type = (*env)->FindClass(env, "java/io/IOException");
    if (type) (*env)->ThrowNew(env, type, message);
}

JNIEXPORT jint JNI_OnLoad(JavaVM *vm, void *reserved) {
    (void) vm; (void) reserved;
    // Failures come back as Java exceptions, so the library's own error printing is silenced.
    H5Eset_auto2(H5E_DEFAULT, NULL, NULL);
    return JNI_VERSION_1_6;
}

/* True when every link on the way to path exists; H5Lexists fails on a missing parent. */
static int exists(hid_t file, const char *path) {
    if (strcmp(path, "/") == 0) return 1;
    char buffer[1024];
    size_t length = strlen(path);
    if (length >= sizeof buffer) return 0;
    memcpy(buffer, path, length + 1);
    for (size_t i = 1; i <= length; i++) {
        if (buffer[i] != '/' && buffer[i] != '\0') continue;
        char saved = buffer[i];
        buffer[i] = '\0';
        if (H5Lexists(file, buffer, H5P_DEFAULT) <= 0) return 0;
        buffer[i] = saved;
    }
    return 1;
}

static hid_t file_type(jint type) {
    switch (type) {
        case 0: return H5Tcopy(H5T_STD_I64LE);
        case 1: return H5Tcopy(H5T_IEEE_F64LE);
        case 2: return H5Tvlen_create(H5T_NATIVE_UINT8);
        default: return H5Tcopy(H5T_NATIVE_UINT8);
    }
}

/* The memory type that matches the little-endian bytes Java hands over. */
static hid_t memory_type(hid_t dataset, int *kind) {
    hid_t type = H5Dget_type(dataset);
    H5T_class_t class_id = H5Tget_class(type);
    size_t size = H5Tget_size(type);
    H5Tclose(type);
    if (class_id == H5T_VLEN) { *kind = 2; return H5Tvlen_create(H5T_NATIVE_UINT8); }
    if (class_id == H5T_FLOAT) { *kind = 1; return H5Tcopy(H5T_IEEE_F64LE); }
    if (size == 1) { *kind = 3; return H5Tcopy(H5T_NATIVE_UINT8); }
    *kind = 0;
    return H5Tcopy(H5T_STD_I64LE);
}

JNIEXPORT jlong JNICALL Java_com_dorvolin_usbrawpoc_hdf5_Hdf5Native_open(
        JNIEnv *env, jobject self, jstring path, jboolean write) {
    (void) self;
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    hid_t file = write ? H5Fcreate(name, H5F_ACC_TRUNC, H5P_DEFAULT, H5P_DEFAULT)
                       : H5Fopen(name, H5F_ACC_RDONLY, H5P_DEFAULT);
    if (file < 0) fail(env, "open", name);
    (*env)->ReleaseStringUTFChars(env, path, name);
    return file < 0 ? 0 : (jlong) file;
}

JNIEXPORT void JNICALL Java_com_dorvolin_usbrawpoc_hdf5_Hdf5Native_close(
        JNIEnv *env, jobject self, jlong handle) {
    (void) self;
    if (H5Fclose((hid_t) handle) < 0) fail(env, "close", NULL);
}

/* Writes the attribute when value is given; reads it otherwise, "" when it is absent. */
JNIEXPORT jstring JNICALL Java_com_dorvolin_usbrawpoc_hdf5_Hdf5Native_attribute(
        JNIEnv *env, jobject self, jlong handle, jstring group, jstring key, jstring value) {
    (void) self;
    hid_t file = (hid_t) handle;
    const char *where = (*env)->GetStringUTFChars(env, group, NULL);
    const char *name = (*env)->GetStringUTFChars(env, key, NULL);
    jstring result = NULL;
    if (value != NULL) {
        const char *text = (*env)->GetStringUTFChars(env, value, NULL);
        if (!exists(file, where)) {
            hid_t links = H5Pcreate(H5P_LINK_CREATE);
            H5Pset_create_intermediate_group(links, 1);
            hid_t created = H5Gcreate2(file, where, links, H5P_DEFAULT, H5P_DEFAULT);
            H5Pclose(links);
            if (created >= 0) H5Gclose(created);
        }
        hid_t object = H5Oopen(file, where, H5P_DEFAULT);
        herr_t status = -1;
        if (object >= 0) {
            if (H5Aexists(object, name) > 0) H5Adelete(object, name);
            hid_t type = H5Tcopy(H5T_C_S1);
            H5Tset_size(type, strlen(text) + 1);
            H5Tset_cset(type, H5T_CSET_UTF8);
            hid_t space = H5Screate(H5S_SCALAR);
            hid_t attribute = H5Acreate2(object, name, type, space, H5P_DEFAULT, H5P_DEFAULT);
            if (attribute >= 0) {
                status = H5Awrite(attribute, type, text);
                H5Aclose(attribute);
            }
            H5Sclose(space);
            H5Tclose(type);
            H5Oclose(object);
        }
        if (status < 0) fail(env, "attribute write", name);
        else result = value;
        (*env)->ReleaseStringUTFChars(env, value, text);
    } else if (exists(file, where)) {
        hid_t object = H5Oopen(file, where, H5P_DEFAULT);
        if (object >= 0 && H5Aexists(object, name) > 0) {
            hid_t attribute = H5Aopen(object, name, H5P_DEFAULT);
            hid_t stored = H5Aget_type(attribute);
            if (H5Tis_variable_str(stored) > 0) {
                char *text = NULL;
                hid_t type = H5Tcopy(stored);
                H5Tset_size(type, H5T_VARIABLE);
                if (H5Aread(attribute, type, &text) >= 0 && text) {
                    result = (*env)->NewStringUTF(env, text);
                    H5free_memory(text);
                }
                H5Tclose(type);
            } else {
                size_t size = H5Tget_size(stored);
                char *text = calloc(size + 1, 1);
                // A copy of the stored type keeps its character set, which HDF5 will not convert.
                hid_t type = H5Tcopy(stored);
                H5Tset_size(type, size + 1);
                if (text && H5Aread(attribute, type, text) >= 0) result = (*env)->NewStringUTF(env, text);
                H5Tclose(type);
                free(text);
            }
            H5Tclose(stored);
            H5Aclose(attribute);
        }
        if (object >= 0) H5Oclose(object);
    }
    (*env)->ReleaseStringUTFChars(env, group, where);
    (*env)->ReleaseStringUTFChars(env, key, name);
    if (result == NULL && !(*env)->ExceptionCheck(env)) result = (*env)->NewStringUTF(env, "");
    return result;
}

JNIEXPORT void JNICALL Java_com_dorvolin_usbrawpoc_hdf5_Hdf5Native_create(
        JNIEnv *env, jobject self, jlong handle, jstring path, jint type, jint width) {
    (void) self;
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    int rank = (width > 1 && type != 2) ? 2 : 1;
    hsize_t dims[2] = {0, (hsize_t) width};
    hsize_t limits[2] = {H5S_UNLIMITED, (hsize_t) width};
    hsize_t chunk[2] = {rank == 2 ? 64 : (type == 2 ? 16 : 1024), (hsize_t) width};
    hid_t space = H5Screate_simple(rank, dims, limits);
    hid_t properties = H5Pcreate(H5P_DATASET_CREATE);
    H5Pset_chunk(properties, rank, chunk);
    hid_t links = H5Pcreate(H5P_LINK_CREATE);
    H5Pset_create_intermediate_group(links, 1);
    hid_t stored = file_type(type);
    hid_t dataset = H5Dcreate2((hid_t) handle, name, stored, space, links, properties, H5P_DEFAULT);
    if (dataset < 0) fail(env, "create", name);
    else H5Dclose(dataset);
    H5Tclose(stored);
    H5Pclose(links);
    H5Pclose(properties);
    H5Sclose(space);
    (*env)->ReleaseStringUTFChars(env, path, name);
}

JNIEXPORT jlongArray JNICALL Java_com_dorvolin_usbrawpoc_hdf5_Hdf5Native_describe(
        JNIEnv *env, jobject self, jlong handle, jstring path) {
    (void) self;
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    jlong values[6];
    int count = 0;
    hid_t dataset = exists((hid_t) handle, name) ? H5Dopen2((hid_t) handle, name, H5P_DEFAULT) : -1;
    if (dataset >= 0) {
        int kind;
        hid_t memory = memory_type(dataset, &kind);
        H5Tclose(memory);
        hid_t space = H5Dget_space(dataset);
        hsize_t dims[5];
        int rank = H5Sget_simple_extent_dims(space, dims, NULL);
        values[count++] = kind;
        for (int i = 0; i < rank && i < 5; i++) values[count++] = (jlong) dims[i];
        H5Sclose(space);
        H5Dclose(dataset);
    }
    (*env)->ReleaseStringUTFChars(env, path, name);
    jlongArray result = (*env)->NewLongArray(env, count);
    if (result) (*env)->SetLongArrayRegion(env, result, 0, count, values);
    return result;
}

/* Selects rows [row, row + count) of dataset, in the file and in a matching memory space. */
static int select_rows(hid_t dataset, hsize_t row, hsize_t count, hid_t *file_space, hid_t *memory_space) {
    *file_space = H5Dget_space(dataset);
    hsize_t dims[2] = {0, 1};
    int rank = H5Sget_simple_extent_dims(*file_space, dims, NULL);
    hsize_t start[2] = {row, 0};
    hsize_t size[2] = {count, rank == 2 ? dims[1] : 1};
    if (row + count > dims[0] ||
        H5Sselect_hyperslab(*file_space, H5S_SELECT_SET, start, NULL, size, NULL) < 0) {
        H5Sclose(*file_space);
        return -1;
    }
    *memory_space = H5Screate_simple(rank, size, NULL);
    return rank == 2 ? (int) dims[1] : 1;
}

JNIEXPORT void JNICALL Java_com_dorvolin_usbrawpoc_hdf5_Hdf5Native_append(
        JNIEnv *env, jobject self, jlong handle, jstring path, jbyteArray bytes, jint count) {
    (void) self;
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    hid_t dataset = H5Dopen2((hid_t) handle, name, H5P_DEFAULT);
    herr_t status = -1;
    if (dataset >= 0 && count > 0) {
        int kind;
        hid_t memory = memory_type(dataset, &kind);
        hid_t space = H5Dget_space(dataset);
        hsize_t dims[2] = {0, 1};
        int rank = H5Sget_simple_extent_dims(space, dims, NULL);
        H5Sclose(space);
        hsize_t rows = dims[0];
        size_t element = kind == 3 ? 1 : 8;
        jsize length = (*env)->GetArrayLength(env, bytes);
        // A variable-length dataset takes one row per call; fixed rows must fill the bytes exactly.
        int fits = kind == 2 ? count == 1
                             : (size_t) length == (size_t) count * (rank == 2 ? dims[1] : 1) * element;
        dims[0] = rows + (hsize_t) count;
        hid_t file_space, memory_space;
        if (fits && H5Dset_extent(dataset, dims) >= 0 &&
            select_rows(dataset, rows, (hsize_t) count, &file_space, &memory_space) >= 0) {
            jbyte *data = (*env)->GetByteArrayElements(env, bytes, NULL);
            if (kind == 2) {
                hvl_t row = {(size_t) length, data};
                status = H5Dwrite(dataset, memory, memory_space, file_space, H5P_DEFAULT, &row);
            } else {
                status = H5Dwrite(dataset, memory, memory_space, file_space, H5P_DEFAULT, data);
            }
            (*env)->ReleaseByteArrayElements(env, bytes, data, JNI_ABORT);
            H5Sclose(memory_space);
            H5Sclose(file_space);
        }
        H5Tclose(memory);
    }
    if (dataset >= 0) H5Dclose(dataset);
    if (status < 0) fail(env, "append", name);
    (*env)->ReleaseStringUTFChars(env, path, name);
}

/* Returns the rows' bytes; variable-length rows are joined end to end. */
JNIEXPORT jbyteArray JNICALL Java_com_dorvolin_usbrawpoc_hdf5_Hdf5Native_read(
        JNIEnv *env, jobject self, jlong handle, jstring path, jlong row, jint count) {
    (void) self;
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    hid_t dataset = H5Dopen2((hid_t) handle, name, H5P_DEFAULT);
    jbyteArray result = NULL;
    hid_t file_space, memory_space;
    int width;
    if (dataset >= 0 && row >= 0 && count > 0 &&
        (width = select_rows(dataset, (hsize_t) row, (hsize_t) count, &file_space, &memory_space)) >= 0) {
        int kind;
        hid_t memory = memory_type(dataset, &kind);
        if (kind == 2) {
            hvl_t *rows = calloc((size_t) count, sizeof(hvl_t));
            if (rows && H5Dread(dataset, memory, memory_space, file_space, H5P_DEFAULT, rows) >= 0) {
                jsize total = 0;
                for (jint i = 0; i < count; i++) total += (jsize) rows[i].len;
                result = (*env)->NewByteArray(env, total);
                jsize at = 0;
                for (jint i = 0; result && i < count; i++) {
                    (*env)->SetByteArrayRegion(env, result, at, (jsize) rows[i].len, rows[i].p);
                    at += (jsize) rows[i].len;
                }
                H5Dvlen_reclaim(memory, memory_space, H5P_DEFAULT, rows);
            }
            free(rows);
        } else {
            size_t size = (size_t) count * (size_t) width * (kind == 3 ? 1 : 8);
            jbyte *data = malloc(size ? size : 1);
            if (data && H5Dread(dataset, memory, memory_space, file_space, H5P_DEFAULT, data) >= 0) {
                result = (*env)->NewByteArray(env, (jsize) size);
                if (result) (*env)->SetByteArrayRegion(env, result, 0, (jsize) size, data);
            }
            free(data);
        }
        H5Tclose(memory);
        H5Sclose(memory_space);
        H5Sclose(file_space);
    }
    if (dataset >= 0) H5Dclose(dataset);
    if (result == NULL && !(*env)->ExceptionCheck(env)) fail(env, "read", name);
    (*env)->ReleaseStringUTFChars(env, path, name);
    return result;
}
