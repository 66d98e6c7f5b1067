package uts.sdk.modules.uporderScan

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 扫码命中结果。
 * - format：码型名称；
 * - photoPath：识别所用照片的路径；
 * - fromAlbum：true 代表是从相册选的图，false 代表实时相机捕获。
 */
open class ScanHit(
	@JsonNotNull
	open var content: String,
	@JsonNotNull
	open var format: String,
	@JsonNotNull
	open var photoPath: String,
	@JsonNotNull
	open var fromAlbum: Boolean = false
) : UTSObject()
