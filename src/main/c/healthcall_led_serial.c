/*
 * Port série du ruban LED (libhealthcall_led_serial), appelé par
 * services/led/LedStripController : ouverture, écriture, lecture et fermeture.
 * Les erreurs reviennent sous la forme -errno.
 */
#include <jni.h>

#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <termios.h>
#include <unistd.h>

#define READ_BUFFER_SIZE 4096

static speed_t baud_to_speed(jint baudRate) {
    switch (baudRate) {
        case 9600: return B9600;
        case 19200: return B19200;
        case 38400: return B38400;
        case 57600: return B57600;
        case 115200: return B115200;
        default: return 0;
    }
}

JNIEXPORT jint JNICALL
Java_com_zalrolin_healthcall_healthcall_services_led_LedStripController_nativeOpen(
        JNIEnv *env, jobject self, jstring devicePath, jint baudRate) {
    speed_t speed = baud_to_speed(baudRate);
    if (speed == 0) return -EINVAL;

    const char *path = (*env)->GetStringUTFChars(env, devicePath, NULL);
    if (path == NULL) return -ENOMEM;
    int fd = open(path, O_RDWR | O_NOCTTY | O_CLOEXEC);
    int openError = errno;
    (*env)->ReleaseStringUTFChars(env, devicePath, path);
    if (fd < 0) return -openError;

    // Mode brut 8N1, sans contrôle de flux : les octets passent tels quels.
    if (isatty(fd)) {
        struct termios options;
        if (tcgetattr(fd, &options) != 0) {
            int error = errno;
            close(fd);
            return -error;
        }
        cfmakeraw(&options);
        cfsetispeed(&options, speed);
        cfsetospeed(&options, speed);
        options.c_cflag |= CLOCAL | CREAD;
        options.c_cflag &= ~CSTOPB;
        options.c_cc[VMIN] = 0;
        options.c_cc[VTIME] = 0;
        if (tcsetattr(fd, TCSANOW, &options) != 0) {
            int error = errno;
            close(fd);
            return -error;
        }
        tcflush(fd, TCIOFLUSH);
    }
    return fd;
}

JNIEXPORT jint JNICALL
Java_com_zalrolin_healthcall_healthcall_services_led_LedStripController_nativeWrite(
        JNIEnv *env, jobject self, jint fileDescriptor, jbyteArray payload) {
    jsize length = (*env)->GetArrayLength(env, payload);
    jbyte *bytes = (*env)->GetByteArrayElements(env, payload, NULL);
    if (bytes == NULL) return -ENOMEM;

    int result = 0;
    jsize written = 0;
    while (written < length) {
        ssize_t count = write(fileDescriptor, bytes + written, (size_t) (length - written));
        if (count < 0) {
            if (errno == EINTR) continue;
            result = -errno;
            break;
        }
        written += (jsize) count;
    }
    (*env)->ReleaseByteArrayElements(env, payload, bytes, JNI_ABORT);

    // Attend que la commande soit partie sur la ligne avant de rendre la main.
    if (result == 0 && isatty(fileDescriptor)) tcdrain(fileDescriptor);
    return result;
}

JNIEXPORT jbyteArray JNICALL
Java_com_zalrolin_healthcall_healthcall_services_led_LedStripController_nativeRead(
        JNIEnv *env, jobject self, jint fileDescriptor, jint timeoutMilliseconds) {
    char buffer[READ_BUFFER_SIZE];
    size_t length = 0;
    struct pollfd pending = {.fd = fileDescriptor, .events = POLLIN};

    // Lit jusqu'à ce que la ligne reste muette pendant timeoutMilliseconds.
    while (length < sizeof(buffer)) {
        int ready = poll(&pending, 1, timeoutMilliseconds);
        if (ready < 0 && errno == EINTR) continue;
        if (ready <= 0 || !(pending.revents & POLLIN)) break;
        ssize_t count = read(fileDescriptor, buffer + length, sizeof(buffer) - length);
        if (count < 0 && errno == EINTR) continue;
        if (count <= 0) break;
        length += (size_t) count;
    }
    if (length == 0) return NULL;

    jbyteArray response = (*env)->NewByteArray(env, (jsize) length);
    if (response != NULL) {
        (*env)->SetByteArrayRegion(env, response, 0, (jsize) length, (const jbyte *) buffer);
    }
    return response;
}

JNIEXPORT void JNICALL
Java_com_zalrolin_healthcall_healthcall_services_led_LedStripController_nativeClose(
        JNIEnv *env, jobject self, jint fileDescriptor) {
    close(fileDescriptor);
}
