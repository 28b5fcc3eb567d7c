package com.fennoza.library.file

import java.io.File

/**
 * 保存文件时带出输出的文件
 */
class OutputFileTaker(var file: File? = null)
