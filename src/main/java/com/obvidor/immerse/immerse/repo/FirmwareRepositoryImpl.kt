/*
 * Fetches an XML document of firmware links, reads the attributes of its data element into a
 * FirmwareInfo, and keeps that result in memory for the life of the instance. getFirmwareInfo
 * drives the flow: remote fetch, then parseXml, then building the entity. loadFirmwareFiles reuses
 * that result and hands it to FilesRepository to download the actual files. Parse failures are
 * logged and yield an empty map, which then makes the required lookups throw.
 */
package com.obvidor.immerse.immerse.repo

import com.obvidor.immerse.immerse.zentanex.firmware.convertVersionToHex
import com.obvidor.immerse.immerse.repo.FilesRepository.FilesType
import com.obvidor.immerse.immerse.repo.remote.FirmwareInfoRemoteDataSource
import com.obvidor.immerse.immerse.usecases.entities.FirmwareInfo
import com.obvidor.immerse.immerse.utils.Resource
import okhttp3.ResponseBody
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.w3c.dom.NodeList
import org.xml.sax.SAXException
import timber.log.Timber
import java.io.IOException
import java.util.EnumMap
import java.util.HashMap
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException

/**
 * These names serve both as XML attribute names and as keys of the map parseXml returns; DATA is
 * also the element tag that is searched for.
 */
private const val VERSION = "version"
private const val PERSISTENT = "persistent"
private const val PARAMS = "params"
private const val DATA = "data"
private const val FIRMWARE = "firmware"

class FirmwareRepositoryImpl(
    private val firmwareInfoRemoteDataSource: FirmwareInfoRemoteDataSource,
    private val filesRepository: FilesRepository
) : FirmwareRepository {

    /**
     * Set only after a complete successful parse, so a failed call leaves it null and the next
     * call fetches again.
     */
    private var firmwareInfo: FirmwareInfo? = null

    override suspend fun loadFirmwareFiles(): EnumMap<FilesType, ByteArray> {
        val firmwareInfo = getFirmwareInfo()
        return filesRepository.loadFiles(firmwareInfo)
    }

    override suspend fun getFirmwareInfo(): FirmwareInfo {
        firmwareInfo?.let {
            return it
        }
        val resource = firmwareInfoRemoteDataSource.getFirmwareLinksXml()
        // Any status other than SUCCESS throws IllegalStateException before parsing starts.
        check(resource.status == Resource.Status.SUCCESS)
        val data = parseXml(resource.data!!)
        // Each required key must be present; when parsing failed the map is empty, so these
        // lookups throw NullPointerException.
        val versionString = data[VERSION]!!
        val firmwareInfo = FirmwareInfo(
            versionString,
            convertVersionToHex(versionString),
            data[FIRMWARE]!!,
            data[PARAMS]!!,
            data[PERSISTENT]!!,
            data[DATA]!!
        )
        this.firmwareInfo = firmwareInfo
        return firmwareInfo
    }

    private fun parseXml(responseBody: ResponseBody): HashMap<String, String> {
        val data = HashMap<String, String>()
        try {
            responseBody.byteStream().use {
                val documentBuilderFactory = DocumentBuilderFactory.newInstance()
                // Reject DTDs where the parser supports it, so external entities are never resolved
                runCatching { documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
                // Entity references are left as nodes rather than replaced by their replacement
                // text.
                documentBuilderFactory.isExpandEntityReferences = false
                val doc: Document = documentBuilderFactory
                    .newDocumentBuilder()
                    .parse(it)
                // When several data elements exist, each pass overwrites the same keys, so the
                // attributes of the last element are the ones kept.
                val nList: NodeList = doc.getElementsByTagName(DATA)
                for (i in 0 until nList.length) {
                    val nNode: Node = nList.item(0)
                    if (nNode.nodeType == Node.ELEMENT_NODE) {
                        val eElement = nList.item(i) as Element
                        data[VERSION] = eElement.getAttribute(VERSION)
                        data[PERSISTENT] = eElement.getAttribute(PERSISTENT)
                        data[PARAMS] = eElement.getAttribute(PARAMS)
                        data[FIRMWARE] = eElement.getAttribute(FIRMWARE)
                        data[DATA] = eElement.getAttribute(DATA)
                    }
                }
            }
        } catch (e: IOException) {
            Timber.e(e)
        } catch (e: ParserConfigurationException) {
            Timber.e(e)
        } catch (e: SAXException) {
            Timber.e(e)
        }

        return data
    }
}
