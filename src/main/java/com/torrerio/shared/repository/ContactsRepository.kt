package com.torrerio.shared.repository

import com.torrerio.shared.model.Contact
import com.torrerio.shared.network.ContactDto
import com.torrerio.shared.network.ContactRequest
import com.torrerio.shared.network.TorreRioApi
import com.torrerio.shared.platform.RecordCache

/**
 * Contacts CRUD over the API. The contact list is cached under the flat
 * "contacts" key in [RecordCache]; failed calls surface as Result.failure.
 */
class ContactsRepository(
    private val api: TorreRioApi,
    private val records: RecordCache,
) {

    /**
     * Splits a full name into the API's firstName/lastName.
     * The first token is the first name, everything after it is the last name.
     */
    private fun splitName(fullName: String): Pair<String, String> {
        // With limit = 2, "Ana Maria Lopez" becomes ("Ana", "Maria Lopez") and "Cher" becomes
        // ("Cher", ""). Blank input yields ("", "").
        val parts = fullName.trim().split(Regex("\\s+"), limit = 2)
        return parts.getOrElse(0) { fullName.trim() } to parts.getOrElse(1) { "" }
    }

    /**
     * If both name parts are blank, the phone number is used as the display name.
     */
    private fun ContactDto.toContact(): Contact = Contact(
        id,
        listOf(firstName, lastName).filter { it.isNotBlank() }.joinToString(" ")
            .ifBlank { phoneNumber },
        phoneNumber,
        favorite,
        photoUrl,
    )

    /**
     * Cached contacts, if any.
     */
    fun cachedList(): List<Contact>? =
        records.get("contacts", CONTACTS_SER)?.map { it.toContact() }

    /**
     * Fresh contacts from the server; a successful response overwrites the cache.
     */
    suspend fun list(): Result<List<Contact>> = runCatching {
        val contacts = api.contacts().contacts
        // The raw DTOs are cached, not the mapped contacts. If the call throws, the cache is left
        // untouched.
        records.put("contacts", CONTACTS_SER, contacts)
        contacts.map { it.toContact() }
    }

    /**
     * Add, update and delete leave the cache as is. The next list() call overwrites it.
     */
    suspend fun add(name: String, number: String, favorite: Boolean = false): Result<Unit> = runCatching {
        val (firstName, lastName) = splitName(name)
        val result = api.addContact(ContactRequest(firstName, lastName, number, isFavorite = favorite))
        if (!result.success) {
            throw IllegalStateException(result.error ?: "Add failed")
        }
    }

    suspend fun update(id: String, name: String, number: String, favorite: Boolean): Result<Unit> = runCatching {
        val (firstName, lastName) = splitName(name)
        val result = api.updateContact(id, ContactRequest(firstName, lastName, number, isFavorite = favorite))
        if (!result.success) {
            throw IllegalStateException(result.error ?: "Update failed")
        }
    }

    suspend fun delete(id: String): Result<Unit> = runCatching {
        val result = api.deleteContact(id)
        if (!result.success) {
            throw IllegalStateException(result.error ?: "Delete failed")
        }
    }
}
