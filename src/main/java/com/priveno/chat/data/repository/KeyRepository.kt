package com.priveno.chat.data.repository

import android.util.Base64
import android.util.Log
import com.priveno.chat.data.api.ReForceClient
import com.priveno.chat.data.crypto.CryptoManager
import java.security.PrivateKey
import java.security.PublicKey
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.SecretKey
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * Manages the user's key pair and the per-chat group keys for encrypted group chats.
 *
 * - [initForUser] loads the user's key pair from ReForce, or creates and uploads a new one.
 * - [loadGroupKey] fetches the chat's group key from chats/<chatId>/enckeys/<email>.json
 *   and unwraps it with the private key.
 * - [enableEncryption] generates a fresh group key and uploads it wrapped for every member.
 * - [reEncryptKeyPair] re-encrypts the private key in keypair.json with a new password
 *   without touching any other file.
 */
@Singleton
class KeyRepository @Inject constructor(
    private val client: ReForceClient,
    private val crypto: CryptoManager
) {
    private var cachedPrivateKey: PrivateKey? = null
    private var cachedEmail: String? = null
    private val groupKeys = ConcurrentHashMap<String, SecretKey>()
    // Serialises key pair initialisation.
    private val initMutex = Mutex()

    private val _keysReady = MutableStateFlow(false)
    val keysReady: StateFlow<Boolean> = _keysReady
    private val _keysInitDone = MutableStateFlow(false)

    // ── Key pair lifecycle ───────────────────────────────────────────────────

    /**
     * Loads the existing key pair from ReForce, or creates and uploads a new one.
     * Safe to call multiple times — no-ops if already initialised.
     */
    suspend fun initForUser(email: String, password: String): Boolean = withContext(Dispatchers.IO) {
        // Unlocked fast path; the check is repeated under initMutex so two concurrent callers
        // cannot both generate and upload a new key pair.
        if (cachedPrivateKey != null && cachedEmail == email) return@withContext true
        initMutex.withLock {
            if (cachedPrivateKey != null && cachedEmail == email) return@withContext true
            // Keys of the account signed in before must not serve this one
            if (cachedEmail != email) clearSession()
            cachedEmail = email
            val result = runCatching {
                val response = client.sendAuthenticated(JSONObject().apply {
                    put(".command", "read")
                    put("path", keyPairPath(email))
                })
                val keyPairJson = client.parseFileContent(response)
                Log.d("CryptoKey", "initForUser $email: keypair on server=${keyPairJson != null}")
                if (keyPairJson == null) {
                    Log.d("CryptoKey", "initForUser $email: no keypair on server, generating new")
                    // A newly generated pair is cached only after the upload succeeds, so a failed
                    // write leaves the user with no local key rather than one the server never
                    // stored.
                    generateAndUploadKeyPair(email, password).also { ok -> if (ok) _keysReady.value = true }
                } else {
                    val json = JSONObject(keyPairJson)
                    val pubKey = json.optString("pubKey", "")
                    val salt = Base64.decode(json.getString("salt"), Base64.NO_WRAP)
                    val encPriv = Base64.decode(json.getString("encPrivKey"), Base64.NO_WRAP)
                    val wrapKey = crypto.deriveWrappingKey(password, salt)
                    // A decrypt failure is turned into null so a wrong password returns false
                    // instead of throwing out of the outer runCatching.
                    val priv = runCatching { crypto.decryptPrivateKey(encPriv, wrapKey) }.getOrNull()
                    if (priv != null) {
                        cachedPrivateKey = priv
                        _keysReady.value = true
                        Log.d("CryptoKey", "initForUser $email: keypair loaded OK pubKey=${pubKey.take(20)}...")
                        true
                    } else {
                        Log.e("CryptoKey", "initForUser $email: keypair decrypt FAILED (wrong password?) pubKey=${pubKey.take(20)}...")
                        false
                    }
                }
            }.getOrDefault(false)
            // Set even when the load fails or throws, so loadGroupKey callers waiting on this flag
            // are always released; they then see a null private key and return null.
            _keysInitDone.value = true
            result
        }
    }

    /**
     * Re-encrypts the user's private key with [newPassword] WITHOUT regenerating the key pair.
     * Only keypair.json is modified — enckeys/<email> (group keys) are untouched.
     * Returns the old keypair JSON string so the caller can rollback on failure via [restoreKeyPair].
     */
    suspend fun reEncryptKeyPair(
        email: String,
        oldPassword: String,
        newPassword: String
    ): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val response = client.sendAuthenticated(JSONObject().apply {
                put(".command", "read")
                put("path", keyPairPath(email))
            })
            val oldJson = client.parseFileContent(response)
                ?: throw IllegalStateException("No keypair found on server")
            val json = JSONObject(oldJson)
            val pubKeyBase64 = json.getString("pubKey")

            // Decrypt private key using old password — reuse in-memory key if available (fast path)
            val priv = cachedPrivateKey ?: run {
                val oldSalt = Base64.decode(json.getString("salt"), Base64.NO_WRAP)
                val oldWrapKey = crypto.deriveWrappingKey(oldPassword, oldSalt)
                val encPriv = Base64.decode(json.getString("encPrivKey"), Base64.NO_WRAP)
                crypto.decryptPrivateKey(encPriv, oldWrapKey)
            }

            // Re-encrypt with new password
            val newSalt = crypto.generateSalt()
            val newWrapKey = crypto.deriveWrappingKey(newPassword, newSalt)
            val newEncPriv = crypto.encryptPrivateKey(priv, newWrapKey)
            val newKeyPairJson = JSONObject().apply {
                // The public key is copied from the existing file, so other members' wrapped group
                // keys, made with that public key, stay valid.
                put("pubKey", pubKeyBase64)
                put("encPrivKey", Base64.encodeToString(newEncPriv, Base64.NO_WRAP))
                put("salt", Base64.encodeToString(newSalt, Base64.NO_WRAP))
            }
            val written = client.writeFile(keyPairPath(email), newKeyPairJson.toString().toByteArray(Charsets.UTF_8))
            if (!written) throw IllegalStateException("Failed to upload re-encrypted keypair")
            // The old file contents are returned as the Result value, so a caller that fails a
            // later step can pass them to restoreKeyPair.
            oldJson // return old keypair for caller's rollback backup
        }
    }

    /**
     * Restores a previously backed-up keypair JSON to keypair.json on ReForce.
     */
    suspend fun restoreKeyPair(email: String, oldKeyPairJson: String): Result<Boolean> =
        withContext(Dispatchers.IO) {
            runCatching {
                // The Result can be success(false) when the write itself reports failure, so
                // callers must check the inner value as well as isSuccess.
                client.writeFile(keyPairPath(email), oldKeyPairJson.toByteArray(Charsets.UTF_8))
            }
        }

    /** Fetches a user's public key from their keypair file. Returns null if not found. */
    suspend fun getPublicKeyFor(email: String): PublicKey? = withContext(Dispatchers.IO) {
        runCatching {
            val response = client.sendAuthenticated(JSONObject().apply {
                put(".command", "read")
                put("path", keyPairPath(email))
            })
            // A missing file yields null, and so does any read, parse or key-decoding error,
            // through getOrNull.
            val json = client.parseFileContent(response) ?: return@runCatching null
            crypto.base64ToPublicKey(JSONObject(json).getString("pubKey"))
        }.getOrNull()
    }

    // ── Group key lifecycle ──────────────────────────────────────────────────

    suspend fun loadGroupKey(chatId: String): SecretKey? = withContext(Dispatchers.IO) {
        // A cache hit skips every network call; entries stay until clearSession.
        groupKeys[chatId]?.let {
            Log.d("CryptoKey", "loadGroupKey $chatId: cached")
            return@withContext it
        }
        val email = client.getCurrentEmail() ?: run {
            Log.w("CryptoKey", "loadGroupKey $chatId: no email")
            return@withContext null
        }
        // If _keysInitDone is false, initForUser is still running (it sets _keysReady before
        // _keysInitDone, so there is a window where cachedPrivateKey is set but _keysInitDone
        // hasn't updated yet). Wait for _keysInitDone without a timeout.
        if (!_keysInitDone.value) {
            Log.d("CryptoKey", "loadGroupKey $chatId: waiting for initForUser to finish...")
            // Suspends until initForUser has finished at least once. Without this, a group key
            // load that races startup would see cachedPrivateKey still null and give up.
            _keysInitDone.filter { it }.first()
        }
        val priv = cachedPrivateKey ?: run {
            Log.w("CryptoKey", "loadGroupKey $chatId: no privateKey after wait")
            return@withContext null
        }
        runCatching {
            val response = client.sendAuthenticated(JSONObject().apply {
                put(".command", "read")
                put("path", groupKeyPath(chatId, email))
            })
            val json = client.parseFileContent(response) ?: run {
                Log.d("CryptoKey", "loadGroupKey $chatId: enckey on server=false")
                return@runCatching null
            }
            Log.d("CryptoKey", "loadGroupKey $chatId: enckey on server=true")
            val obj = JSONObject(json)
            val ephemeralPub = obj.getString("ephemeralPub")
            val encGroupKey = obj.getString("encGroupKey")
            val groupKey = crypto.unwrapGroupKey(ephemeralPub, encGroupKey, priv)
            // Cached only after a successful unwrap, so a missing file or failed unwrap is retried
            // on the next call.
            groupKeys[chatId] = groupKey
            Log.d("CryptoKey", "loadGroupKey $chatId: OK")
            groupKey
        }.onFailure { Log.e("CryptoKey", "loadGroupKey $chatId: FAILED", it) }.getOrNull()
    }

    fun getCachedGroupKey(chatId: String): SecretKey? = groupKeys[chatId]

    fun cachedGroupKeyIds(): Set<String> = groupKeys.keys.toSet()

    /** Forgets the keys of chats this user no longer has. */
    fun forgetGroupKeys(chatIds: Collection<String>) {
        groupKeys.keys.removeAll(chatIds.toSet())
        encSetupDoneChats.removeAll(chatIds.toSet())
    }

    /**
     * Returns true if an enckeys/<email> file exists in ReForce for any of the provided emails.
     */
    suspend fun encryptionExistsFor(chatId: String, emails: List<String>): Boolean =
        withContext(Dispatchers.IO) {
            // Stops at the first member whose file exists. A read error counts as a file, so a
            // failed read never makes ensureEncryptionSetup treat this user as the creator.
            emails.any { email ->
                runCatching {
                    val response = client.sendAuthenticated(JSONObject().apply {
                        put(".command", "read")
                        put("path", "chats/$chatId/enckeys/$email.json")
                    })
                    client.parseFileContent(response) != null
                }.getOrDefault(true)
            }
        }

    /** Guards ensureEncryptionSetup so it runs at most once per chatId. */
    private val encSetupDoneChats = Collections.synchronizedSet(mutableSetOf<String>())

    /**
     * Handles the group creator bootstrap: if this user has no enckeys file for the chat
     * and no other member has one either, this user is the creator — generate the group key
     * and distribute it to all members. Silently does nothing if encryption already exists
     * or if setup has already run for this chat.
     */
    suspend fun ensureEncryptionSetup(
        chatId: String,
        currentEmail: String,
        allEmails: List<String>
    ) {
        // add returns false when the chat is already present, so setup runs at most once per chat
        // per session, even if the attempt below fails.
        if (!encSetupDoneChats.add(chatId)) return
        if (loadGroupKey(chatId) != null) return  // reader already has key
        // This user's own file was already checked by loadGroupKey, so only the other members are
        // queried.
        val others = allEmails.filter { it != currentEmail }
        if (!encryptionExistsFor(chatId, others)) {
            // No one in this group has an enckeys file — this user is the creator
            enableEncryption(chatId, allEmails)
        }
    }

    /**
     * Creates a fresh group key and uploads it wrapped for each of [memberEmails].
     * The key is cached only if every member received it.
     */
    suspend fun enableEncryption(chatId: String, memberEmails: List<String>): Boolean =
        withContext(Dispatchers.IO) {
            runCatching {
                val groupKey = crypto.generateGroupKey()
                // all stops at the first member without a public key or with a failed upload;
                // members before that point keep their uploaded files, but the key is not cached.
                val success = memberEmails.all { email ->
                    val pubKey = getPublicKeyFor(email) ?: return@all false
                    uploadWrappedKey(chatId, email, groupKey, pubKey)
                }
                // Caching only on full success means distributeGroupKeyTo returns false for this
                // chat until a later load or setup succeeds.
                if (success) groupKeys[chatId] = groupKey
                success
            }.getOrDefault(false)
        }

    /**
     * Wraps the existing group key (from groupKeys cache) for [newMemberEmail]
     * and uploads chats/<chatId>/enckeys/<newMemberEmail>.json.
     */
    suspend fun distributeGroupKeyTo(chatId: String, newMemberEmail: String): Boolean =
        withContext(Dispatchers.IO) {
            // Only a key already in memory can be shared; the stored file is not reloaded here.
            val groupKey = groupKeys[chatId] ?: return@withContext false
            runCatching {
                val pubKey = getPublicKeyFor(newMemberEmail) ?: return@runCatching false
                uploadWrappedKey(chatId, newMemberEmail, groupKey, pubKey)
            }.getOrDefault(false)
        }

    /** Clears in-memory keys. ReForce files are untouched. */
    fun clearSession() {
        // encSetupDoneChats is not cleared, so ensureEncryptionSetup stays a no-op for chats
        // already handled in this instance.
        cachedPrivateKey = null
        groupKeys.clear()
        _keysReady.value = false
        // Resetting this makes later loadGroupKey calls wait for the next initForUser.
        _keysInitDone.value = false
    }

    // ── Private helpers ──────────────────────────────────────────────────────

    private suspend fun generateAndUploadKeyPair(email: String, password: String): Boolean {
        val salt = crypto.generateSalt()
        val keyPair = crypto.generateKeyPair()
        val wrapKey = crypto.deriveWrappingKey(password, salt)
        val encPriv = crypto.encryptPrivateKey(keyPair.private, wrapKey)
        val keyPairJson = JSONObject().apply {
            put("pubKey", crypto.publicKeyToBase64(keyPair.public))
            put("encPrivKey", Base64.encodeToString(encPriv, Base64.NO_WRAP))
            put("salt", Base64.encodeToString(salt, Base64.NO_WRAP))
        }
        // The file holds the Base64 public key, the private key encrypted with a key derived from
        // the password and salt, and the Base64 salt, so any client with the password can rebuild
        // the wrapping key.
        val success = client.writeFile(keyPairPath(email), keyPairJson.toString().toByteArray(Charsets.UTF_8))
        if (success) cachedPrivateKey = keyPair.private
        return success
    }

    private suspend fun uploadWrappedKey(
        chatId: String,
        email: String,
        groupKey: SecretKey,
        pubKey: PublicKey
    ): Boolean {
        // first is the ephemeral public key and second the encrypted group key, stored under the
        // names that loadGroupKey reads back.
        val wrapped = crypto.wrapGroupKeyFor(groupKey, pubKey)
        val json = JSONObject().apply {
            put("ephemeralPub", wrapped.first)
            put("encGroupKey", wrapped.second)
        }
        return client.writeFile(groupKeyPath(chatId, email), json.toString().toByteArray(Charsets.UTF_8))
    }

    private fun keyPairPath(email: String) = "users/$email/keypair.json"
    private fun groupKeyPath(chatId: String, email: String) = "chats/$chatId/enckeys/$email.json"
}
