/*
 * Stand-in for the native library "hdminetsdk" behind com.rennera.TcpInterface: plain TCP
 * sockets for the members the app calls (TcpConnect, TCPWrite, TCPRead, TcpClose). The handle
 * is the socket descriptor.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define CONNECT_TIMEOUT_MS 3000

JNIEXPORT jint JNICALL Java_com_rennera_TcpInterface_TcpConnect(JNIEnv *env, jclass cls, jstring ip, jint port)
{
    struct sockaddr_in addr;
    memset(&addr, 0, sizeof(addr));
    addr.sin_family = AF_INET;
    addr.sin_port = htons((unsigned short) port);
    if (ip == NULL) {
        return -1;
    }
    const char *host = (*env)->GetStringUTFChars(env, ip, NULL);
    int valid = inet_pton(AF_INET, host, &addr.sin_addr) == 1;
    (*env)->ReleaseStringUTFChars(env, ip, host);
    if (!valid) {
        return -1;
    }
    int fd = socket(AF_INET, SOCK_STREAM, 0);
    if (fd < 0) {
        return -1;
    }
    int flags = fcntl(fd, F_GETFL, 0);
    fcntl(fd, F_SETFL, flags | O_NONBLOCK);
    if (connect(fd, (struct sockaddr *) &addr, sizeof(addr)) < 0) {
        struct pollfd pfd = {fd, POLLOUT, 0};
        int err = 0;
        socklen_t len = sizeof(err);
        if (errno != EINPROGRESS || poll(&pfd, 1, CONNECT_TIMEOUT_MS) <= 0
                || getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &len) < 0 || err != 0) {
            close(fd);
            return -1;
        }
    }
    fcntl(fd, F_SETFL, flags);
    return fd;
}

JNIEXPORT void JNICALL Java_com_rennera_TcpInterface_TcpClose(JNIEnv *env, jclass cls, jint fd)
{
    if (fd >= 0) {
        shutdown(fd, SHUT_RDWR);
        close(fd);
    }
}

/* Waits up to timeout ms for the socket to be ready: 1 ready, 0 timed out, -1 error. */
static int wait_for(int fd, short events, int timeout)
{
    struct pollfd pfd = {fd, events, 0};
    int rc = poll(&pfd, 1, timeout);
    if (rc > 0 && (pfd.revents & (POLLERR | POLLNVAL))) {
        return -1;
    }
    return rc;
}

JNIEXPORT jint JNICALL Java_com_rennera_TcpInterface_TCPWrite(JNIEnv *env, jclass cls, jint fd, jbyteArray buffer,
                                                            jint length, jint timeout)
{
    jbyte *data = (*env)->GetByteArrayElements(env, buffer, NULL);
    int sent = 0;
    while (sent < length) {
        if (wait_for(fd, POLLOUT, timeout) <= 0) {
            break;
        }
        ssize_t n = send(fd, data + sent, length - sent, MSG_NOSIGNAL);
        if (n <= 0) {
            break;
        }
        sent += n;
    }
    (*env)->ReleaseByteArrayElements(env, buffer, data, JNI_ABORT);
    return sent > 0 || length == 0 ? sent : -1;
}

/* Bytes read; 0 when nothing came within the timeout; -1 on error or when the peer closed. */
JNIEXPORT jint JNICALL Java_com_rennera_TcpInterface_TCPRead(JNIEnv *env, jclass cls, jint fd, jbyteArray buffer,
                                                           jint length, jint timeout)
{
    int ready = wait_for(fd, POLLIN, timeout);
    if (ready <= 0) {
        return ready;
    }
    jbyte *data = (*env)->GetByteArrayElements(env, buffer, NULL);
    ssize_t n = recv(fd, data, length, 0);
    (*env)->ReleaseByteArrayElements(env, buffer, data, n > 0 ? 0 : JNI_ABORT);
    return n > 0 ? (jint) n : -1;
}
