/*
 * STAND-IN for the native core library `lanreza_ffi` (the real one, with its identity, group
 * encryption, delivery tokens and Tor, is not to be had here). It exports the symbols that the
 * UniFFI bindings in src/main/java/uniffi/lanreza_ffi register through JNA, with the same buffer
 * layouts as their converters, so that the app runs end to end on this machine.
 *
 * It does NO real cryptography: "sealing" is an XOR keystream from a 64-bit mixing hash, keys are
 * random bytes and their hashes. The work is still real and stateful: identities, single-use key
 * packages, conversations with members, epochs and slot tags, sealed state, blinded delivery
 * tokens the relay stand-in (stubs/relay) can check, and a "Tor" that carries requests to the
 * url over plain HTTP.
 *
 * Built by tools/android-prepare.sh into target/native/liblanreza_ffi.so.
 */
#include <errno.h>
#include <netdb.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

typedef struct { int64_t capacity; int64_t len; uint8_t *data; } RustBuffer;
typedef struct { int8_t code; RustBuffer error_buf; } RustCallStatus;
typedef struct { int32_t len; const uint8_t *data; } ForeignBytes;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* ---- buffers ------------------------------------------------------------------------------- */

typedef struct { uint8_t *p; size_t n, cap; } Buf;

static void put(Buf *b, const void *d, size_t n) {
    if (b->n + n > b->cap) {
        b->cap = (b->n + n) * 2 + 16;
        b->p = realloc(b->p, b->cap);
    }
    memcpy(b->p + b->n, d, n);
    b->n += n;
}
static void put_u8(Buf *b, uint8_t v) { put(b, &v, 1); }
static void put_be(Buf *b, uint64_t v, int bytes) {
    for (int i = bytes - 1; i >= 0; i--) put_u8(b, (uint8_t)(v >> (8 * i)));
}
static void put_bytes(Buf *b, const void *d, size_t n) { put_be(b, n, 4); put(b, d, n); }
static void put_str(Buf *b, const char *s) { put_bytes(b, s, strlen(s)); }

static RustBuffer to_rb(Buf *b) {   /* hands the bytes over; data is never NULL */
    RustBuffer r = { (int64_t)b->n, (int64_t)b->n, b->p ? b->p : malloc(1) };
    b->p = NULL; b->n = b->cap = 0;
    return r;
}
static RustBuffer rb_str(const char *s) { Buf b = {0}; put(&b, s, strlen(s)); return to_rb(&b); }

typedef struct { const uint8_t *p; size_t n, at; int bad; } Rd;

static const uint8_t *take(Rd *r, size_t n) {
    if (r->bad || n > r->n - r->at) { r->bad = 1; return NULL; }
    r->at += n;
    return r->p + r->at - n;
}
static uint64_t get_be(Rd *r, int bytes) {
    const uint8_t *p = take(r, bytes);
    uint64_t v = 0;
    for (int i = 0; p && i < bytes; i++) v = (v << 8) | p[i];
    return v;
}
static uint8_t *get_bytes(Rd *r, size_t *len) {   /* malloc'd, NUL-terminated */
    size_t n = (size_t)get_be(r, 4);
    const uint8_t *p = take(r, n);
    if (!p) return NULL;
    uint8_t *out = malloc(n + 1);
    memcpy(out, p, n);
    out[n] = 0;
    if (len) *len = n;
    return out;
}
static char *get_str(Rd *r) { return (char *)get_bytes(r, NULL); }
static void get_raw(Rd *r, uint8_t *out, size_t n) { const uint8_t *p = take(r, n); if (p) memcpy(out, p, n); }

/* An argument buffer becomes a C string; the buffer is consumed, as the bindings expect. */
static char *arg_str(RustBuffer rb) {
    char *s = malloc((size_t)rb.len + 1);
    if (rb.len) memcpy(s, rb.data, (size_t)rb.len);
    s[rb.len] = 0;
    free(rb.data);
    return s;
}

static void fail(RustCallStatus *st, const char *fmt, const char *arg) {
    char msg[512];
    snprintf(msg, sizeof msg, fmt, arg ? arg : "");
    Buf b = {0};
    put_be(&b, 1, 4);          /* FfiException.Failed */
    put_str(&b, msg);
    st->code = 1;
    st->error_buf = to_rb(&b);
}

/* ---- hashing, hex, randomness -------------------------------------------------------------- */

static uint64_t mix(uint64_t x) {
    x ^= x >> 30; x *= 0xbf58476d1ce4e5b9ULL;
    x ^= x >> 27; x *= 0x94d049bb133111ebULL;
    return x ^ (x >> 31);
}
/* 16-byte digest; the relay stand-in computes the same one for its issuance key. */
static void digest(const uint8_t *d, size_t n, uint64_t seed, uint8_t out[16]) {
    uint64_t h1 = 0xcbf29ce484222325ULL ^ seed, h2 = mix(seed + 1);
    for (size_t i = 0; i < n; i++) {
        h1 = (h1 ^ d[i]) * 0x100000001b3ULL;
        h2 = mix(h2 + d[i] + 0x9e3779b97f4a7c15ULL);
    }
    uint64_t a = mix(h1 ^ n), b = mix(h2 ^ h1);
    for (int i = 0; i < 8; i++) { out[i] = (uint8_t)(a >> (56 - 8 * i)); out[8 + i] = (uint8_t)(b >> (56 - 8 * i)); }
}
static void digest2(const void *a, size_t an, const void *b, size_t bn, uint64_t seed, uint8_t out[16]) {
    Buf t = {0};
    put(&t, a, an); put(&t, b, bn);
    digest(t.p, t.n, seed, out);
    free(t.p);
}
/* XOR with a keystream drawn from a 16-byte key. */
static void stream(uint8_t *d, size_t n, const uint8_t key[16]) {
    uint64_t k = 0;
    for (int i = 0; i < 8; i++) k = (k << 8) | key[i];
    for (size_t i = 0; i < n; i++) d[i] ^= (uint8_t)(mix(k + i / 8) >> (8 * (i % 8)));
}
static void randomize(uint8_t *d, size_t n) {
    FILE *f = fopen("/dev/urandom", "rb");
    if (!f || fread(d, 1, n, f) != n) for (size_t i = 0; i < n; i++) d[i] = (uint8_t)rand();
    if (f) fclose(f);
}
static char *hex(const uint8_t *d, size_t n) {
    char *s = malloc(n * 2 + 1);
    for (size_t i = 0; i < n; i++) sprintf(s + 2 * i, "%02x", d[i]);
    s[n * 2] = 0;
    return s;
}
static int nib(char c) {
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    return -1;
}
static uint8_t *unhex(const char *s, size_t *n) {   /* NULL unless whole, even-length hex */
    size_t len = strlen(s);
    if (len % 2) return NULL;
    uint8_t *out = malloc(len / 2 + 1);
    for (size_t i = 0; i < len / 2; i++) {
        int hi = nib(s[2 * i]), lo = nib(s[2 * i + 1]);
        if (hi < 0 || lo < 0) { free(out); return NULL; }
        out[i] = (uint8_t)(hi << 4 | lo);
    }
    *n = len / 2;
    return out;
}

/* ---- client state -------------------------------------------------------------------------- */

typedef struct { char *account; char *pub; } Member;
typedef struct {
    char *label;
    uint8_t gid[16], secret[16];
    uint64_t epoch;
    int nm;
    Member *m;
} Conv;
typedef struct { uint8_t b[16], r[16]; } Blind;
typedef struct {
    int refs;
    char *account, *passphrase, *pub;
    uint8_t secret[16];
    int nconv, npend, nblind;
    Conv *conv;
    uint8_t (*pend)[16];   /* nonces of the key packages issued and not yet used */
    Blind *blind;          /* tokens blinded and not yet finalized */
} Client;

static Client *client_new(const char *account, const char *passphrase, const uint8_t secret[16]) {
    Client *c = calloc(1, sizeof *c);
    c->refs = 1;
    c->account = strdup(account);
    c->passphrase = strdup(passphrase);
    memcpy(c->secret, secret, 16);
    uint8_t pk[16];
    digest(secret, 16, 1, pk);
    c->pub = hex(pk, 16);
    return c;
}
static void members_free(Conv *v) {
    for (int i = 0; i < v->nm; i++) { free(v->m[i].account); free(v->m[i].pub); }
    free(v->m);
    v->m = NULL; v->nm = 0;
}
static void member_add(Conv *v, const char *account, const char *pub) {
    v->m = realloc(v->m, sizeof(Member) * (v->nm + 1));
    v->m[v->nm].account = strdup(account);
    v->m[v->nm].pub = strdup(pub);
    v->nm++;
}
static void client_free(Client *c) {
    for (int i = 0; i < c->nconv; i++) { free(c->conv[i].label); members_free(&c->conv[i]); }
    free(c->conv); free(c->pend); free(c->blind);
    free(c->account); free(c->passphrase); free(c->pub);
    free(c);
}
static Conv *conv_find(Client *c, const char *label) {
    for (int i = 0; i < c->nconv; i++) if (!strcmp(c->conv[i].label, label)) return &c->conv[i];
    return NULL;
}
static Conv *conv_add(Client *c, const char *label) {
    c->conv = realloc(c->conv, sizeof(Conv) * (c->nconv + 1));
    Conv *v = &c->conv[c->nconv++];
    memset(v, 0, sizeof *v);
    v->label = strdup(label);
    return v;
}
/* A member's slot in a conversation: anyone in the group can work it out. */
static char *slot_tag(const Conv *v, const char *account) {
    uint8_t t[16];
    digest2(v->gid, 16, account, strlen(account), 2, t);
    return hex(t, 16);
}
static void put_members(Buf *b, const Conv *v) {
    put_be(b, v->nm, 4);
    for (int i = 0; i < v->nm; i++) { put_str(b, v->m[i].account); put_str(b, v->m[i].pub); }
}
static void get_members(Rd *r, Conv *v) {
    uint32_t n = (uint32_t)get_be(r, 4);
    for (uint32_t i = 0; i < n && !r->bad; i++) {
        char *a = get_str(r), *p = get_str(r);
        if (a && p) member_add(v, a, p);
        free(a); free(p);
    }
}

/* Wire: kind | group id | nonce | body sealed with the group secret | check. */
static char *seal(const Conv *v, uint8_t kind, Buf *body) {
    uint8_t nonce[8], key[16], check[16];
    randomize(nonce, 8);
    digest2(v->secret, 16, nonce, 8, 3, key);
    digest2(v->secret, 16, body->p, body->n, 4, check);
    stream(body->p, body->n, key);
    Buf w = {0};
    put_u8(&w, kind); put(&w, v->gid, 16); put(&w, nonce, 8); put(&w, body->p, body->n); put(&w, check, 8);
    char *out = hex(w.p, w.n);
    free(w.p); free(body->p);
    body->p = NULL;
    return out;
}
/* Returns the opened body (malloc'd) and its kind, or NULL with a message. */
static uint8_t *unseal(const Conv *v, const char *wire, uint8_t *kind, size_t *len, const char **why) {
    size_t n;
    uint8_t *w = unhex(wire, &n);
    if (!w || n < 33) { free(w); *why = "A message that cannot be read."; return NULL; }
    if (memcmp(w + 1, v->gid, 16)) { free(w); *why = "A message for another conversation."; return NULL; }
    uint8_t key[16], check[16];
    digest2(v->secret, 16, w + 17, 8, 3, key);
    *len = n - 33;
    uint8_t *body = malloc(*len + 1);
    memcpy(body, w + 25, *len);
    stream(body, *len, key);
    digest2(v->secret, 16, body, *len, 4, check);
    if (memcmp(check, w + n - 8, 8)) { free(w); free(body); *why = "A damaged message."; return NULL; }
    *kind = w[0];
    free(w);
    return body;
}

/* Outbound: the wire for every other member's slot. */
static RustBuffer outbound(const Client *c, const Conv *v, const char *wire) {
    Buf b = {0};
    put_be(&b, 1, 4);
    put_str(&b, wire);
    int others = 0;
    for (int i = 0; i < v->nm; i++) if (strcmp(v->m[i].account, c->account)) others++;
    put_be(&b, others, 4);
    for (int i = 0; i < v->nm; i++) {
        if (!strcmp(v->m[i].account, c->account)) continue;
        char *t = slot_tag(v, v->m[i].account);
        put_str(&b, t);
        free(t);
    }
    return to_rb(&b);
}

/* ---- exports: buffers, contract, checksums -------------------------------------------------- */

RustBuffer ffi_lanreza_ffi_rustbuffer_alloc(int64_t size, RustCallStatus *st) {
    (void)st;
    RustBuffer r = { size, size, calloc(1, size > 0 ? (size_t)size : 1) };
    return r;
}
RustBuffer ffi_lanreza_ffi_rustbuffer_from_bytes(ForeignBytes bytes, RustCallStatus *st) {
    RustBuffer r = ffi_lanreza_ffi_rustbuffer_alloc(bytes.len, st);
    if (bytes.len) memcpy(r.data, bytes.data, (size_t)bytes.len);
    return r;
}
void ffi_lanreza_ffi_rustbuffer_free(RustBuffer buf, RustCallStatus *st) { (void)st; free(buf.data); }
RustBuffer ffi_lanreza_ffi_rustbuffer_reserve(RustBuffer buf, int64_t additional, RustCallStatus *st) {
    (void)st;
    if (buf.len + additional > buf.capacity) {
        buf.capacity = buf.len + additional;
        buf.data = realloc(buf.data, buf.capacity > 0 ? (size_t)buf.capacity : 1);
    }
    return buf;
}

uint32_t ffi_lanreza_ffi_uniffi_contract_version(void) { return 30; }
#define CHECKSUM(name, v) uint16_t uniffi_lanreza_ffi_checksum_##name(void) { return v; }
CHECKSUM(method_client_account, 17056) CHECKSUM(method_client_add_member, 5360)
CHECKSUM(method_client_blind_token, 20687) CHECKSUM(method_client_conversations, 13408)
CHECKSUM(method_client_export_state, 64338) CHECKSUM(method_client_finalize_token, 9430)
CHECKSUM(method_client_join, 12729) CHECKSUM(method_client_key_package, 6905)
CHECKSUM(method_client_my_tag, 59274) CHECKSUM(method_client_public_key, 32417)
CHECKSUM(method_client_receive, 54887) CHECKSUM(method_client_rename, 34837)
CHECKSUM(method_client_safety_number, 39546) CHECKSUM(method_client_send, 28326)
CHECKSUM(method_client_send_file, 12076) CHECKSUM(method_client_send_signal, 35465)
CHECKSUM(method_client_sign_challenge, 30053) CHECKSUM(method_client_start_conversation, 14480)
CHECKSUM(method_tor_request, 59376) CHECKSUM(method_tor_start, 55947) CHECKSUM(method_tor_state, 42448)
CHECKSUM(constructor_client_new, 6092) CHECKSUM(constructor_client_restore, 25278)
CHECKSUM(constructor_tor_new, 59591)

/* Async calls: the bindings declare them, nothing here is async. */
#define FUTURE(suffix, type, zero)                                                               \
    void ffi_lanreza_ffi_rust_future_poll_##suffix(int64_t h, void *cb, int64_t data) { (void)h; (void)cb; (void)data; } \
    void ffi_lanreza_ffi_rust_future_cancel_##suffix(int64_t h) { (void)h; }                  \
    void ffi_lanreza_ffi_rust_future_free_##suffix(int64_t h) { (void)h; }                    \
    type ffi_lanreza_ffi_rust_future_complete_##suffix(int64_t h, RustCallStatus *st) { (void)h; (void)st; return zero; }
static const RustBuffer no_buffer;
FUTURE(u8, uint8_t, 0) FUTURE(i8, int8_t, 0) FUTURE(u16, uint16_t, 0) FUTURE(i16, int16_t, 0)
FUTURE(u32, uint32_t, 0) FUTURE(i32, int32_t, 0) FUTURE(u64, uint64_t, 0) FUTURE(i64, int64_t, 0)
FUTURE(f32, float, 0) FUTURE(f64, double, 0) FUTURE(rust_buffer, RustBuffer, no_buffer)
void ffi_lanreza_ffi_rust_future_poll_void(int64_t h, void *cb, int64_t data) { (void)h; (void)cb; (void)data; }
void ffi_lanreza_ffi_rust_future_cancel_void(int64_t h) { (void)h; }
void ffi_lanreza_ffi_rust_future_free_void(int64_t h) { (void)h; }
void ffi_lanreza_ffi_rust_future_complete_void(int64_t h, RustCallStatus *st) { (void)h; (void)st; }

/* ---- Client ---------------------------------------------------------------------------------- */

/* Each method is handed a cloned handle and gives it back (drops one reference) when done. */
static void release(Client *c) { if (--c->refs == 0) client_free(c); }

int64_t uniffi_lanreza_ffi_fn_clone_client(int64_t h, RustCallStatus *st) {
    (void)st;
    pthread_mutex_lock(&lock); ((Client *)(intptr_t)h)->refs++; pthread_mutex_unlock(&lock);
    return h;
}
void uniffi_lanreza_ffi_fn_free_client(int64_t h, RustCallStatus *st) {
    (void)st;
    pthread_mutex_lock(&lock); release((Client *)(intptr_t)h); pthread_mutex_unlock(&lock);
}

int64_t uniffi_lanreza_ffi_fn_constructor_client_new(RustBuffer account, RustBuffer passphrase, RustCallStatus *st) {
    char *a = arg_str(account), *p = arg_str(passphrase);
    Client *c = NULL;
    if (!*a) fail(st, "An account id is needed.", NULL);
    else {
        uint8_t secret[16];
        randomize(secret, 16);
        c = client_new(a, p, secret);
    }
    free(a); free(p);
    return (int64_t)(intptr_t)c;
}

/* Sealed state: salt | body under a passphrase keystream | check. */
int64_t uniffi_lanreza_ffi_fn_constructor_client_restore(RustBuffer blobHex, RustBuffer passphrase, RustCallStatus *st) {
    char *blob = arg_str(blobHex), *pass = arg_str(passphrase);
    size_t n;
    uint8_t *w = unhex(blob, &n);
    Client *c = NULL;
    if (!w || n < 16) { fail(st, "The saved state is damaged.", NULL); goto out; }
    uint8_t key[16], check[16];
    digest2(pass, strlen(pass), w, 8, 5, key);
    size_t len = n - 16;
    stream(w + 8, len, key);
    digest2(pass, strlen(pass), w + 8, len, 6, check);
    if (memcmp(check, w + 8 + len, 8)) { fail(st, "Wrong passphrase, or the saved state is damaged.", NULL); goto out; }
    Rd r = { w + 8, len, 0, 0 };
    char *account = get_str(&r);
    uint8_t secret[16];
    get_raw(&r, secret, 16);
    if (r.bad) { free(account); fail(st, "The saved state is damaged.", NULL); goto out; }
    c = client_new(account, pass, secret);
    free(account);
    c->npend = (int)get_be(&r, 4);
    c->pend = malloc(16 * (size_t)(c->npend + 1));
    for (int i = 0; i < c->npend; i++) get_raw(&r, c->pend[i], 16);
    uint32_t nconv = (uint32_t)get_be(&r, 4);
    for (uint32_t i = 0; i < nconv && !r.bad; i++) {
        char *label = get_str(&r);
        if (!label) break;
        Conv *v = conv_add(c, label);
        free(label);
        get_raw(&r, v->gid, 16); get_raw(&r, v->secret, 16);
        v->epoch = get_be(&r, 8);
        get_members(&r, v);
    }
    if (r.bad) { client_free(c); c = NULL; fail(st, "The saved state is damaged.", NULL); }
out:
    free(w); free(blob); free(pass);
    return (int64_t)(intptr_t)c;
}

#define ENTER(h) Client *c = (Client *)(intptr_t)(h); pthread_mutex_lock(&lock)
#define LEAVE() release(c); pthread_mutex_unlock(&lock)

RustBuffer uniffi_lanreza_ffi_fn_method_client_account(int64_t h, RustCallStatus *st) {
    (void)st;
    ENTER(h);
    RustBuffer out = rb_str(c->account);
    LEAVE();
    return out;
}

RustBuffer uniffi_lanreza_ffi_fn_method_client_public_key(int64_t h, RustCallStatus *st) {
    (void)st;
    ENTER(h);
    RustBuffer out = rb_str(c->pub);
    LEAVE();
    return out;
}

/* Key package: 'K' | account | public key | nonce; single use. */
RustBuffer uniffi_lanreza_ffi_fn_method_client_key_package(int64_t h, RustCallStatus *st) {
    (void)st;
    ENTER(h);
    c->pend = realloc(c->pend, 16 * (size_t)(c->npend + 1));
    randomize(c->pend[c->npend], 16);
    Buf b = {0};
    put_u8(&b, 'K'); put_str(&b, c->account); put_str(&b, c->pub); put(&b, c->pend[c->npend], 16);
    c->npend++;
    char *s = hex(b.p, b.n);
    RustBuffer out = rb_str(s);
    free(s); free(b.p);
    LEAVE();
    return out;
}

RustBuffer uniffi_lanreza_ffi_fn_method_client_sign_challenge(int64_t h, RustBuffer challengeHex, RustCallStatus *st) {
    (void)st;
    char *ch = arg_str(challengeHex);
    ENTER(h);
    uint8_t sig[16];
    digest2(c->secret, 16, ch, strlen(ch), 7, sig);
    char *s = hex(sig, 16);
    RustBuffer out = rb_str(s);
    free(s);
    LEAVE();
    free(ch);
    return out;
}

RustBuffer uniffi_lanreza_ffi_fn_method_client_export_state(int64_t h, RustCallStatus *st) {
    (void)st;
    ENTER(h);
    Buf b = {0};
    uint8_t salt[8], key[16], check[16];
    randomize(salt, 8);
    put(&b, salt, 8);
    put_str(&b, c->account); put(&b, c->secret, 16);
    put_be(&b, c->npend, 4);
    for (int i = 0; i < c->npend; i++) put(&b, c->pend[i], 16);
    put_be(&b, c->nconv, 4);
    for (int i = 0; i < c->nconv; i++) {
        Conv *v = &c->conv[i];
        put_str(&b, v->label); put(&b, v->gid, 16); put(&b, v->secret, 16); put_be(&b, v->epoch, 8);
        put_members(&b, v);
    }
    size_t len = b.n - 8;
    digest2(c->passphrase, strlen(c->passphrase), b.p + 8, len, 6, check);
    digest2(c->passphrase, strlen(c->passphrase), salt, 8, 5, key);
    stream(b.p + 8, len, key);
    put(&b, check, 8);
    char *s = hex(b.p, b.n);
    RustBuffer out = rb_str(s);
    free(s); free(b.p);
    LEAVE();
    return out;
}

void uniffi_lanreza_ffi_fn_method_client_start_conversation(int64_t h, RustBuffer label, RustCallStatus *st) {
    char *l = arg_str(label);
    ENTER(h);
    if (!*l) fail(st, "A conversation needs a name.", NULL);
    else if (conv_find(c, l)) fail(st, "A conversation named %s already exists.", l);
    else {
        Conv *v = conv_add(c, l);
        randomize(v->gid, 16);
        randomize(v->secret, 16);
        member_add(v, c->account, c->pub);
    }
    LEAVE();
    free(l);
}

RustBuffer uniffi_lanreza_ffi_fn_method_client_conversations(int64_t h, RustCallStatus *st) {
    (void)st;
    ENTER(h);
    Buf b = {0};
    put_be(&b, c->nconv, 4);
    for (int i = 0; i < c->nconv; i++) {
        put_str(&b, c->conv[i].label);
        put_be(&b, c->conv[i].nm, 4);
        put_be(&b, c->conv[i].epoch, 8);
    }
    RustBuffer out = to_rb(&b);
    LEAVE();
    return out;
}

RustBuffer uniffi_lanreza_ffi_fn_method_client_my_tag(int64_t h, RustBuffer label, RustCallStatus *st) {
    char *l = arg_str(label);
    RustBuffer out = {0};
    ENTER(h);
    Conv *v = conv_find(c, l);
    if (!v) fail(st, "No conversation named %s.", l);
    else { char *t = slot_tag(v, c->account); out = rb_str(t); free(t); }
    LEAVE();
    free(l);
    return out;
}

void uniffi_lanreza_ffi_fn_method_client_rename(int64_t h, RustBuffer from, RustBuffer to, RustCallStatus *st) {
    char *f = arg_str(from), *t = arg_str(to);
    ENTER(h);
    Conv *v = conv_find(c, f);
    if (!v) fail(st, "No conversation named %s.", f);
    else if (!*t || conv_find(c, t)) fail(st, "The name %s cannot be used.", t);
    else { free(v->label); v->label = strdup(t); }
    LEAVE();
    free(f); free(t);
}

RustBuffer uniffi_lanreza_ffi_fn_method_client_add_member(int64_t h, RustBuffer label, RustBuffer peerId,
        RustBuffer peerAccountKeyHex, RustBuffer keyPackageHex, RustCallStatus *st) {
    char *l = arg_str(label), *peer = arg_str(peerId), *peerKey = arg_str(peerAccountKeyHex), *kpHex = arg_str(keyPackageHex);
    RustBuffer out = {0};
    size_t n = 0;
    uint8_t *kp = unhex(kpHex, &n);
    Rd r = { kp, n, 0, 0 };
    uint8_t nonce[16];
    char *kpAccount = NULL, *kpPub = NULL;
    if (kp && get_be(&r, 1) == 'K') { kpAccount = get_str(&r); kpPub = get_str(&r); get_raw(&r, nonce, 16); }
    ENTER(h);
    Conv *v = conv_find(c, l);
    if (!kpPub || r.bad || r.at != n) fail(st, "The key package of %s cannot be read.", peer);
    else if (strcmp(kpAccount, peer) || strcmp(kpPub, peerKey)) fail(st, "The key package does not belong to %s.", peer);
    else if (!v) fail(st, "No conversation named %s.", l);
    else {
        int present = 0;
        for (int i = 0; i < v->nm; i++) present |= !strcmp(v->m[i].account, peer);
        if (present) fail(st, "%s is already in this conversation.", peer);
        else {
            Buf notify = {0};   /* the slots of the members already there, before the change */
            int count = 0;
            for (int i = 0; i < v->nm; i++) {
                if (!strcmp(v->m[i].account, c->account)) continue;
                char *t = slot_tag(v, v->m[i].account);
                put_str(&notify, t);
                free(t);
                count++;
            }
            member_add(v, peer, peerKey);
            v->epoch++;
            Buf w = {0};
            put_u8(&w, 'W'); put(&w, v->gid, 16); put(&w, v->secret, 16); put_be(&w, v->epoch, 8);
            put_str(&w, c->account); put_str(&w, peerKey); put(&w, nonce, 16);
            put_members(&w, v);
            char *welcome = hex(w.p, w.n);
            free(w.p);
            Buf body = {0};
            put_be(&body, v->epoch, 8);
            put_members(&body, v);
            char *commit = seal(v, 'C', &body);
            Buf b = {0};
            put_str(&b, welcome); put_str(&b, commit);
            put_be(&b, count, 4);
            if (notify.n) put(&b, notify.p, notify.n);
            out = to_rb(&b);
            free(welcome); free(commit); free(notify.p);
        }
    }
    LEAVE();
    free(kp); free(kpAccount); free(kpPub);
    free(l); free(peer); free(peerKey); free(kpHex);
    return out;
}

RustBuffer uniffi_lanreza_ffi_fn_method_client_join(int64_t h, RustBuffer paddedHex, RustCallStatus *st) {
    char *wire = arg_str(paddedHex);
    RustBuffer out = {0};
    size_t n = 0;
    uint8_t *w = unhex(wire, &n);
    Rd r = { w, n, 0, 0 };
    Conv tmp = {0};
    char *inviter = NULL, *forKey = NULL;
    uint8_t nonce[16];
    if (w && get_be(&r, 1) == 'W') {
        get_raw(&r, tmp.gid, 16); get_raw(&r, tmp.secret, 16);
        tmp.epoch = get_be(&r, 8);
        inviter = get_str(&r); forKey = get_str(&r);
        get_raw(&r, nonce, 16);
        get_members(&r, &tmp);
    }
    ENTER(h);
    int used = -1;
    for (int i = 0; forKey && i < c->npend; i++) if (!memcmp(c->pend[i], nonce, 16)) used = i;
    if (!forKey || r.bad || r.at != n) fail(st, "A welcome that cannot be read.", NULL);
    else if (strcmp(forKey, c->pub)) fail(st, "A welcome for another identity.", NULL);
    else if (used < 0) fail(st, "A welcome for a key package that is used or unknown.", NULL);
    else {
        memcpy(c->pend[used], c->pend[--c->npend], 16);
        /* The conversation is named after the inviter here; a second one from them gets a number. */
        char label[300];
        snprintf(label, sizeof label, "%s", inviter);
        for (int k = 2; conv_find(c, label); k++) snprintf(label, sizeof label, "%s %d", inviter, k);
        Conv *v = conv_add(c, label);
        memcpy(v->gid, tmp.gid, 16); memcpy(v->secret, tmp.secret, 16);
        v->epoch = tmp.epoch;
        v->m = tmp.m; v->nm = tmp.nm;
        tmp.m = NULL; tmp.nm = 0;
        out = rb_str(label);
    }
    LEAVE();
    members_free(&tmp);
    free(inviter); free(forKey); free(w); free(wire);
    return out;
}

static RustBuffer send_kind(int64_t h, char *label, uint8_t kind, Buf *body, RustCallStatus *st) {
    RustBuffer out = {0};
    ENTER(h);
    Conv *v = conv_find(c, label);
    if (!v) { fail(st, "No conversation named %s.", label); free(body->p); }
    else {
        char *wire = seal(v, kind, body);
        out = outbound(c, v, wire);
        free(wire);
    }
    LEAVE();
    free(label);
    return out;
}

RustBuffer uniffi_lanreza_ffi_fn_method_client_send(int64_t h, RustBuffer label, RustBuffer text, RustCallStatus *st) {
    char *t = arg_str(text);
    Buf body = {0};
    put_str(&body, t);
    free(t);
    return send_kind(h, arg_str(label), 'T', &body, st);
}

RustBuffer uniffi_lanreza_ffi_fn_method_client_send_file(int64_t h, RustBuffer label, RustBuffer name,
        RustBuffer mime, RustBuffer data, RustCallStatus *st) {
    char *nm = arg_str(name), *mt = arg_str(mime);
    Buf body = {0};
    put_str(&body, nm); put_str(&body, mt);
    put(&body, data.data, (size_t)data.len);   /* already a length-prefixed byte array */
    free(data.data); free(nm); free(mt);
    return send_kind(h, arg_str(label), 'F', &body, st);
}

RustBuffer uniffi_lanreza_ffi_fn_method_client_send_signal(int64_t h, RustBuffer label, RustBuffer callHex,
        RustBuffer kind, RustBuffer body, RustCallStatus *st) {
    char *call = arg_str(callHex), *k = arg_str(kind), *b = arg_str(body);
    Buf out = {0};
    put_str(&out, call); put_str(&out, k); put_str(&out, b);
    free(call); free(k); free(b);
    return send_kind(h, arg_str(label), 'S', &out, st);
}

RustBuffer uniffi_lanreza_ffi_fn_method_client_receive(int64_t h, RustBuffer label, RustBuffer paddedHex, RustCallStatus *st) {
    char *l = arg_str(label), *wire = arg_str(paddedHex);
    RustBuffer out = {0};
    ENTER(h);
    Conv *v = conv_find(c, l);
    uint8_t kind = 0;
    size_t len = 0;
    const char *why = NULL;
    uint8_t *body = v ? unseal(v, wire, &kind, &len, &why) : NULL;
    Rd r = { body, len, 0, 0 };
    Buf b = {0};
    if (!v) fail(st, "No conversation named %s.", l);
    else if (!body) fail(st, "%s", why);
    else if (kind == 'T') {
        char *t = get_str(&r);
        put_be(&b, 1, 4); put_str(&b, t ? t : "");
        free(t);
    } else if (kind == 'F') {
        char *nm = get_str(&r), *mt = get_str(&r);
        size_t dn = 0;
        uint8_t *d = get_bytes(&r, &dn);
        char *dh = d ? hex(d, dn) : strdup("");
        put_be(&b, 2, 4); put_str(&b, nm ? nm : ""); put_str(&b, mt ? mt : ""); put_str(&b, dh);
        free(nm); free(mt); free(d); free(dh);
    } else if (kind == 'S') {
        char *call = get_str(&r), *k = get_str(&r), *sb = get_str(&r);
        put_be(&b, 3, 4); put_str(&b, call ? call : ""); put_str(&b, k ? k : ""); put_str(&b, sb ? sb : "");
        free(call); free(k); free(sb);
    } else if (kind == 'C') {   /* a membership change: newer epochs replace the member list */
        Conv tmp = {0};
        tmp.epoch = get_be(&r, 8);
        get_members(&r, &tmp);
        if (!r.bad && tmp.epoch > v->epoch) {
            members_free(v);
            v->m = tmp.m; v->nm = tmp.nm; v->epoch = tmp.epoch;
            tmp.m = NULL; tmp.nm = 0;
        }
        members_free(&tmp);
        put_be(&b, 4, 4);
    } else fail(st, "A message of an unknown kind.", NULL);
    if (body && r.bad) { free(b.p); b.p = NULL; fail(st, "A damaged message.", NULL); }
    else if (!st->code) out = to_rb(&b);
    LEAVE();
    free(body); free(l); free(wire);
    return out;
}

/* Digits from both public keys, in a fixed order, so both phones show the same number. */
RustBuffer uniffi_lanreza_ffi_fn_method_client_safety_number(int64_t h, RustBuffer peerKeyHex, RustCallStatus *st) {
    char *peer = arg_str(peerKeyHex);
    RustBuffer out = {0};
    ENTER(h);
    if (!*peer) fail(st, "No key to compare with.", NULL);
    else {
        const char *a = strcmp(c->pub, peer) < 0 ? c->pub : peer, *b = a == peer ? c->pub : peer;
        uint8_t d[16];
        digest2(a, strlen(a), b, strlen(b), 8, d);
        char s[32];
        int at = 0;
        for (int i = 0; i < 4; i++) {
            uint32_t v = (uint32_t)d[4 * i] << 24 | (uint32_t)d[4 * i + 1] << 16 | (uint32_t)d[4 * i + 2] << 8 | d[4 * i + 3];
            at += snprintf(s + at, sizeof s - at, i ? " %05u" : "%05u", v % 100000);
        }
        out = rb_str(s);
    }
    LEAVE();
    free(peer);
    return out;
}

/*
 * Delivery tokens. blinded = t ^ r; the relay answers blinded ^ K; t ^ K is then the signature
 * on t, checked here against the issuance key (digest of K) and by the relay against K.
 * Token = t | t ^ K.
 */
RustBuffer uniffi_lanreza_ffi_fn_method_client_blind_token(int64_t h, RustBuffer issuanceKeyDerHex, RustCallStatus *st) {
    char *key = arg_str(issuanceKeyDerHex);
    RustBuffer out = {0};
    size_t kn = 0;
    uint8_t *k = unhex(key, &kn);
    ENTER(h);
    if (!k || kn != 16) fail(st, "The relay's issuance key cannot be read.", NULL);
    else {
        uint8_t t[16], b[16];
        c->blind = realloc(c->blind, sizeof(Blind) * (c->nblind + 1));
        Blind *bl = &c->blind[c->nblind++];
        randomize(t, 16);
        randomize(bl->r, 16);
        for (int i = 0; i < 16; i++) b[i] = t[i] ^ bl->r[i];
        memcpy(bl->b, b, 16);
        char *s = hex(b, 16);
        out = rb_str(s);
        free(s);
    }
    LEAVE();
    free(k); free(key);
    return out;
}

RustBuffer uniffi_lanreza_ffi_fn_method_client_finalize_token(int64_t h, RustBuffer issuanceKeyDerHex,
        RustBuffer blindSigHex, RustCallStatus *st) {
    char *key = arg_str(issuanceKeyDerHex), *sigHex = arg_str(blindSigHex);
    RustBuffer out = {0};
    size_t sn = 0;
    uint8_t *sig = unhex(sigHex, &sn);
    ENTER(h);
    int found = -1;
    uint8_t K[16];
    for (int i = 0; sig && sn == 16 && i < c->nblind && found < 0; i++) {
        uint8_t d[16];
        for (int j = 0; j < 16; j++) K[j] = sig[j] ^ c->blind[i].b[j];
        digest(K, 16, 9, d);   /* the issuance key */
        char *dh = hex(d, 16);
        if (!strcmp(dh, key)) found = i;
        free(dh);
    }
    if (found < 0) fail(st, "The relay's token signature does not check out.", NULL);
    else {
        uint8_t tok[32];
        for (int j = 0; j < 16; j++) {
            tok[j] = c->blind[found].b[j] ^ c->blind[found].r[j];
            tok[16 + j] = tok[j] ^ K[j];
        }
        c->blind[found] = c->blind[--c->nblind];
        char *s = hex(tok, 32);
        out = rb_str(s);
        free(s);
    }
    LEAVE();
    free(sig); free(key); free(sigHex);
    return out;
}

/* ---- Tor (the network itself is not rebuilt: requests go straight to the url) ------------------ */

typedef struct { int refs; int started; struct timespec t0; } Tor;

static void tor_release(Tor *t) { if (--t->refs == 0) free(t); }

int64_t uniffi_lanreza_ffi_fn_clone_tor(int64_t h, RustCallStatus *st) {
    (void)st;
    pthread_mutex_lock(&lock); ((Tor *)(intptr_t)h)->refs++; pthread_mutex_unlock(&lock);
    return h;
}
void uniffi_lanreza_ffi_fn_free_tor(int64_t h, RustCallStatus *st) {
    (void)st;
    pthread_mutex_lock(&lock); tor_release((Tor *)(intptr_t)h); pthread_mutex_unlock(&lock);
}

static int mkdirs(char *path) {
    for (char *p = path + 1; *p; p++) {
        if (*p != '/') continue;
        *p = 0;
        if (mkdir(path, 0700) && errno != EEXIST) return -1;
        *p = '/';
    }
    return mkdir(path, 0700) && errno != EEXIST ? -1 : 0;
}

int64_t uniffi_lanreza_ffi_fn_constructor_tor_new(RustBuffer stateDir, RustBuffer cacheDir, RustCallStatus *st) {
    char *s = arg_str(stateDir), *c = arg_str(cacheDir);
    Tor *t = NULL;
    if (mkdirs(s) || mkdirs(c)) fail(st, "Tor cannot use its folders: %s", strerror(errno));
    else { t = calloc(1, sizeof *t); t->refs = 1; }
    free(s); free(c);
    return (int64_t)(intptr_t)t;
}

void uniffi_lanreza_ffi_fn_method_tor_start(int64_t h, RustCallStatus *st) {
    (void)st;
    Tor *t = (Tor *)(intptr_t)h;
    pthread_mutex_lock(&lock);
    if (!t->started) { t->started = 1; clock_gettime(CLOCK_MONOTONIC, &t->t0); }
    tor_release(t);
    pthread_mutex_unlock(&lock);
}

/* 1 Off, 2 Starting (the first 1.5 s after start), 3 Ready. */
static int tor_state(Tor *t) {
    if (!t->started) return 1;
    struct timespec now;
    clock_gettime(CLOCK_MONOTONIC, &now);
    double up = (double)(now.tv_sec - t->t0.tv_sec) + (now.tv_nsec - t->t0.tv_nsec) / 1e9;
    return up < 1.5 ? 2 : 3;
}

RustBuffer uniffi_lanreza_ffi_fn_method_tor_state(int64_t h, RustCallStatus *st) {
    (void)st;
    Tor *t = (Tor *)(intptr_t)h;
    pthread_mutex_lock(&lock);
    Buf b = {0};
    put_be(&b, tor_state(t), 4);
    tor_release(t);
    pthread_mutex_unlock(&lock);
    return to_rb(&b);
}

/* One HTTP/1.1 exchange over a plain socket; only http:// urls. */
static int http(const char *method, const char *url, const uint8_t *body, size_t bodyLen,
                const char *headers, int *status, Buf *resp, char *err, size_t errLen) {
    char host[256], port[8] = "80";
    const char *path;
    if (strncmp(url, "http://", 7)) { snprintf(err, errLen, "only http:// is carried: %s", url); return -1; }
    const char *h = url + 7, *end = h + strcspn(h, ":/");
    snprintf(host, sizeof host, "%.*s", (int)(end - h), h);
    if (*end == ':') { snprintf(port, sizeof port, "%.*s", (int)strcspn(end + 1, "/"), end + 1); end += 1 + strcspn(end + 1, "/"); }
    path = *end ? end : "/";
    struct addrinfo hints = {0}, *ai;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, port, &hints, &ai)) { snprintf(err, errLen, "unknown host %s", host); return -1; }
    int fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
    if (fd < 0 || connect(fd, ai->ai_addr, ai->ai_addrlen)) {
        snprintf(err, errLen, "cannot connect to %s:%s", host, port);
        freeaddrinfo(ai);
        if (fd >= 0) close(fd);
        return -1;
    }
    freeaddrinfo(ai);
    Buf req = {0};
    char line[1024];
    snprintf(line, sizeof line, "%s %s HTTP/1.1\r\nHost: %s:%s\r\nConnection: close\r\nContent-Length: %zu\r\n",
             method, path, host, port, bodyLen);
    put(&req, line, strlen(line)); put(&req, headers, strlen(headers)); put(&req, "\r\n", 2);
    if (bodyLen) put(&req, body, bodyLen);
    for (size_t sent = 0; sent < req.n;) {
        ssize_t k = send(fd, req.p + sent, req.n - sent, 0);
        if (k <= 0) break;
        sent += (size_t)k;
    }
    free(req.p);
    Buf in = {0};
    char chunk[8192];
    ssize_t k;
    while ((k = recv(fd, chunk, sizeof chunk, 0)) > 0) put(&in, chunk, (size_t)k);
    close(fd);
    put_u8(&in, 0);
    char *text = (char *)in.p, *split = strstr(text, "\r\n\r\n");
    if (!split || sscanf(text, "HTTP/%*s %d", status) != 1) { free(in.p); snprintf(err, errLen, "no HTTP answer"); return -1; }
    size_t at = (size_t)(split + 4 - text), len = in.n - 1 - at;
    for (char *p = text; p < split; p++) {
        if (!strncasecmp(p, "\r\ncontent-length:", 17)) { size_t cl = strtoul(p + 17, NULL, 10); if (cl < len) len = cl; }
    }
    put(resp, in.p + at, len);
    free(in.p);
    return 0;
}

RustBuffer uniffi_lanreza_ffi_fn_method_tor_request(int64_t h, RustBuffer method, RustBuffer url,
        RustBuffer body, RustBuffer headers, RustCallStatus *st) {
    char *m = arg_str(method), *u = arg_str(url);
    Rd rb = { body.data, (size_t)body.len, 0, 0 };
    size_t bodyLen = 0;
    uint8_t *data = get_be(&rb, 1) ? get_bytes(&rb, &bodyLen) : NULL;
    Rd rh = { headers.data, (size_t)headers.len, 0, 0 };
    Buf hs = {0};
    for (uint32_t i = 0, n = (uint32_t)get_be(&rh, 4); i < n && !rh.bad; i++) {
        char *k = get_str(&rh), *v = get_str(&rh);
        if (k && v) { put(&hs, k, strlen(k)); put(&hs, ": ", 2); put(&hs, v, strlen(v)); put(&hs, "\r\n", 2); }
        free(k); free(v);
    }
    put_u8(&hs, 0);
    free(body.data); free(headers.data);
    Tor *t = (Tor *)(intptr_t)h;
    pthread_mutex_lock(&lock);
    int state = tor_state(t);
    pthread_mutex_unlock(&lock);
    RustBuffer out = {0};
    if (state != 3) fail(st, "Tor is not ready.", NULL);
    else {
        int status = 0;
        char err[300];
        Buf resp = {0};
        if (http(m, u, data, bodyLen, (char *)hs.p, &status, &resp, err, sizeof err)) fail(st, "%s", err);
        else {
            Buf b = {0};
            put_be(&b, (uint16_t)status, 2);
            put_bytes(&b, resp.p ? resp.p : (uint8_t *)"", resp.n);
            out = to_rb(&b);
        }
        free(resp.p);
    }
    pthread_mutex_lock(&lock); tor_release(t); pthread_mutex_unlock(&lock);
    free(data); free(hs.p); free(m); free(u);
    return out;
}
