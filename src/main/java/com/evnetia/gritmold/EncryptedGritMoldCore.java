package com.evnetia.gritmold;

import com.google.zxing.BarcodeFormat;
import com.evnetia.gritmold.config.GritMoldConfig;
import com.evnetia.gritmold.config.NodeRuntimeConfig;
import com.evnetia.gritmold.config.OutputConfig;
import com.evnetia.gritmold.config.ProcessingConfig;
import com.evnetia.gritmold.config.PythonRuntimeConfig;
import com.evnetia.gritmold.core.service.DocumentGenerationService;
import com.evnetia.gritmold.core.model.GenerationRequest;
import com.evnetia.gritmold.core.model.GenerationResult;
import com.evnetia.gritmold.util.CryptoUtils;
import com.evnetia.gritmold.util.BarcodeGenerator;
import com.evnetia.gritmold.util.ExecutablePaths;
import com.evnetia.gritmold.util.MatrixImages;
import com.evnetia.gritmold.util.QrCodeGenerator;
import com.evnetia.gritmold.util.RequestValidator;
import com.evnetia.gritmold.util.RuntimeSetup;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * EncryptedGritMoldCore - Помощник для работы с зашифрованными шаблонами
 *
 * Этот класс обеспечивает функциональность для работы с зашифрованными шаблонами.
 *
 * <p>Основные функции:
 * <ul>
 *   <li>Генерация документов из зашифрованных шаблонов</li>
 *   <li>Шифрование шаблонов с использованием заданного ключа</li>
 *   <li>Автоматическая очистка временных файлов</li>
 *   <li>Валидация паролей</li>
 * </ul>
 */

public class EncryptedGritMoldCore {

    private static final Logger LOG =
            LoggerFactory.getLogger(EncryptedGritMoldCore.class);

    private final DocumentGenerationService core;
    private final GritMoldConfig config;

    /**
     * Конструктор с конфигурацией по умолчанию
     */
    public EncryptedGritMoldCore() {
        this(defaultConfig());
    }

    /**
     * Конструктор с кастомной конфигурацией
     *
     * @param config конфигурация GritMold
     */
    public EncryptedGritMoldCore(GritMoldConfig config) {
        this.config = config;
        this.core = new DocumentGenerationService(config);

        LOG.info(
                "EncryptedGritMoldCore initialized with node runtime: {}, python runtime: {}",
                config.getNodeRuntime().getRuntimePath(),
                config.getPythonRuntime().getRuntimePath()
        );
    }

    /**
     * Генерация PDF из зашифрованного шаблона
     *
     * @param encryptedTemplatePath путь к зашифрованному шаблону
     * @param contextJsonPath путь к файлу контекста с данными
     * @param outputPath путь для сохранения PDF
     * @param assetsPath путь к папке с ассетами
     * @param logoPath путь к файлу логотипа для водяных знаков (опционально)
     * @return true если генерация успешна, false в противном случае
     */
    public boolean generatePdfWithEncryption(String encryptedTemplatePath,
                                             String contextJsonPath,
                                             String outputPath,
                                             String assetsPath, String logoPath) {
        return generateDocumentWithEncryption(
                encryptedTemplatePath,
                contextJsonPath,
                outputPath,
                "REPLACE_WITH_KEY", // Ключ по умолчанию
                parseOutputFormat(logoPath),
                assetsPath, logoPath
        );
    }

    /**
     * Генерация PDF из зашифрованного шаблона с пользовательским паролем
     *
     * @param encryptedTemplatePath путь к зашифрованному шаблону
     * @param contextJsonPath путь к файлу контекста с данными
     * @param outputPath путь для сохранения PDF
     * @param password пароль для расшифровки
     * @param assetsPath путь к папке с ассетами
     * @param logoPath путь к файлу логотипа для водяных знаков (опционально)
     * @return true если генерация успешна, false в противном случае
     */
    public boolean generatePdfWithEncryption(String encryptedTemplatePath,
                                             String contextJsonPath,
                                             String outputPath,
                                             String password,
                                             String assetsPath, String logoPath) {
        return generateDocumentWithEncryption(
                encryptedTemplatePath,
                contextJsonPath,
                outputPath,
                password,
                parseOutputFormat(logoPath),
                assetsPath, logoPath
        );
    }

    // Формат из строки; если строки нет или она не распознана — PDF
    private GenerationRequest.OutputFormat parseOutputFormat(final String logoPath) {
        if (logoPath != null) {
            try {
                return GenerationRequest.OutputFormat.fromString(logoPath);
            } catch (final IllegalArgumentException ignored) {
            }
        }
        return GenerationRequest.OutputFormat.PDF;
    }


    /**
     * Генерация изображения из зашифрованного шаблона
     *
     * @param encryptedTemplatePath путь к зашифрованному шаблону
     * @param contextJsonPath путь к файлу контекста с данными
     * @param outputPath путь для сохранения изображения
     * @param password пароль для расшифровки
     * @param assetsPath путь к папке с ассетами
     * @param logoPath путь к файлу логотипа для водяных знаков (опционально)
     * @return true если генерация успешна, false в противном случае
     */
    public boolean generateImageWithEncryption(String encryptedTemplatePath,
                                               String contextJsonPath,
                                               String outputPath,
                                               String password,
                                               String assetsPath, String logoPath) {
        return generateDocumentWithEncryption(
                encryptedTemplatePath,
                contextJsonPath,
                outputPath,
                password,
                GenerationRequest.OutputFormat.PNG,
                assetsPath, logoPath
        );
    }


    public boolean generateVoiceWithEncryption(String encryptedTemplatePath,
                                               String contextJsonPath,
                                               String outputPath,
                                               String password,
                                               String assetsPath, String logoPath) {
        return generateDocumentWithEncryption(
                encryptedTemplatePath,
                contextJsonPath,
                outputPath,
                password,
                GenerationRequest.OutputFormat.AUDIO,
                assetsPath, logoPath
        );
    }

    public boolean generateVoice(String dataPath, String outputPath, Map<String, Object> options, String processId) {
        return new GritMoldCore(getConfig()).generateVoice(null, dataPath, outputPath, options, processId);
    }

    public boolean generateVoice(String templatePath, String dataPath, String outputPath, Map<String, Object> options, String processId) {
        return new GritMoldCore(getConfig()).generateVoice(templatePath, dataPath, outputPath, options, processId);
    }

    public boolean generateText(String dataPath, String outputPath, Map<String, Object> options, String processId) {
        return new GritMoldCore(getConfig()).generateText(dataPath, outputPath, options, processId);
    }

    public boolean generateText(String dataPath, String outputPath, String processId) {
        return generateText(dataPath, outputPath, new HashMap<>(), processId);
    }

    public boolean generateFingerprint(String dataPath, String outputPath, Map<String, Object> options, String processId) {
        return new GritMoldCore(getConfig()).generateFingerprint(dataPath, outputPath, options, processId);
    }

    public boolean generateFingerprint(String dataPath, String outputPath, String processId) {
        return generateFingerprint(dataPath, outputPath, new HashMap<>(), processId);
    }

    /**
     * Генерация TIFF из зашифрованного шаблона
     *
     * @param encryptedTemplatePath путь к зашифрованному шаблону
     * @param contextJsonPath путь к файлу контекста с данными
     * @param outputPath путь для сохранения изображения
     * @param password пароль для расшифровки
     * @param assetsPath путь к папке с ассетами
     * @param logoPath путь к файлу логотипа для водяных знаков (опционально)
     * @return true если генерация успешна, false в противном случае
     */
    public boolean generateTiffWithEncryption(String encryptedTemplatePath,
                                              String contextJsonPath,
                                              String outputPath,
                                              String password,
                                              String assetsPath, String logoPath) {
        return generateDocumentWithEncryption(
                encryptedTemplatePath,
                contextJsonPath,
                outputPath,
                password,
                GenerationRequest.OutputFormat.TIFF,
                assetsPath, logoPath
        );
    }

    /**
     * Генерация EML из зашифрованного шаблона
     *
     * @param encryptedTemplatePath путь к зашифрованному шаблону
     * @param contextJsonPath путь к файлу контекста с данными
     * @param outputPath путь для сохранения EML файла
     * @param password пароль для расшифровки
     * @param assetsPath путь к папке с ассетами
     * @param logoPath путь к файлу логотипа для водяных знаков (опционально)
     * @return true если генерация успешна, false в противном случае
     */
    public boolean generateEmlWithEncryption(String encryptedTemplatePath,
                                             String contextJsonPath,
                                             String outputPath,
                                             String password,
                                             String assetsPath, String logoPath) {
        return generateDocumentWithEncryption(
                encryptedTemplatePath,
                contextJsonPath,
                outputPath,
                password,
                GenerationRequest.OutputFormat.EML,
                assetsPath, logoPath
        );
    }

    /**
     * Генерация MSG из зашифрованного шаблона
     *
     * @param encryptedTemplatePath путь к зашифрованному шаблону
     * @param contextJsonPath путь к файлу контекста с данными
     * @param outputPath путь для сохранения MSG файла
     * @param password пароль для расшифровки
     * @param assetsPath путь к папке с ассетами
     * @param logoPath путь к файлу логотипа для водяных знаков (опционально)
     * @return true если генерация успешна, false в противном случае
     */
    public boolean generateMsgWithEncryption(String encryptedTemplatePath,
                                             String contextJsonPath,
                                             String outputPath,
                                             String password,
                                             String assetsPath, String logoPath) {
        return generateDocumentWithEncryption(
                encryptedTemplatePath,
                contextJsonPath,
                outputPath,
                password,
                GenerationRequest.OutputFormat.MSG,
                assetsPath, logoPath
        );
    }

    /**
     * Генерация QR кода с дополнительным шифрованием
     *
     * @param content содержимое для кодирования в QR код
     * @param outputPath путь для сохранения изображения
     * @param encryptionKey ключ шифрования
     * @param options параметры генерации (размеры, отступы и т.д.)
     * @return true если генерация успешна, false в противном случае
     */
    public boolean generateQRCodeWithEncryption(String content, String outputPath, String encryptionKey, Map<String, Object> options) {
        try {
            LOG.info(
                    "Generating QR code with encryption: {}",
                    outputPath
            );

            // Проверки
            if (content == null || content.trim().isEmpty()) {
                LOG.error("Content cannot be null or empty for QR code generation");
                System.err.println("Error: Content cannot be null or empty");
                return false;
            }

            if (outputPath == null || outputPath.trim().isEmpty()) {
                LOG.error("Output path cannot be null or empty");
                System.err.println("Error: Output path cannot be null or empty");
                return false;
            }

            Path output = Paths.get(outputPath);
            MatrixImages.ImageWriteResult result;

            if (encryptionKey != null && !encryptionKey.trim().isEmpty()) {
                // Генерация с шифрованием
                if (!CryptoUtils.isValidKey(encryptionKey)) {
                    LOG.error("Invalid encryption key provided for QR code generation");
                    System.err.println("Error: Invalid encryption key provided");
                    return false;
                }

                result = QrCodeGenerator.generateEncryptedQrCode(
                        content,
                        output,
                        encryptionKey,
                        options != null ? options : new HashMap<>()
                );
            } else {
                // Обычная генерация
                result = QrCodeGenerator.generateQrCode(
                        content,
                        output,
                        options != null ? options : new HashMap<>()
                );
            }

            if (result.isSuccess()) {
                LOG.info(
                        "QR code generated successfully: {} (size: {} bytes)",
                        result.getPath(),
                        result.getSize()
                );
                return true;
            } else {
                LOG.error(
                        "QR code generation failed: {}",
                        result.getError()
                );
                System.err.println("Error: " + result.getError());
                return false;
            }

        } catch (final Exception exception) {
            LOG.error("Unexpected error during QR code generation", exception);
            System.err.println("Error: " + exception.getMessage());
            return false;
        }
    }

    /**
     * Генерация QR кода с дополнительным шифрованием
     *
     * @param content содержимое для кодирования в QR код
     * @param outputPath путь для сохранения изображения
     * @param encryptionKey ключ шифрования
     * @return true если генерация успешна, false в противном случае
     */
    public boolean generateQRCodeWithEncryption(String content, String outputPath, String encryptionKey) {
        return generateQRCodeWithEncryption(content, outputPath, encryptionKey, new HashMap<>());
    }

    /**
     * Генерация обычного QR кода
     *
     * @param content содержимое для кодирования в QR код
     * @param outputPath путь для сохранения изображения
     * @param options параметры генерации (размеры, отступы и т.д.)
     * @return true если генерация успешна, false в противном случае
     */
    public boolean generateQRCode(String content, String outputPath, Map<String, Object> options) {
        return generateQRCodeWithEncryption(content, outputPath, null, options);
    }

    /**
     * Генерация обычного QR кода
     *
     * @param content содержимое для кодирования в QR код
     * @param outputPath путь для сохранения изображения
     * @param height Высота изображения в пикселях
     * @param width Ширина изображение в пикселях
     * @param margin Отступ изображения
     * @return true если генерация успешна, false в противном случае
     */
    public boolean generateQRCode(String content, String outputPath, int height, int width, int margin) {
        Map<String, Object> options = new HashMap<>();
        options.put("height", height);
        options.put("width", width);
        options.put("margin", margin);
        return generateQRCodeWithEncryption(content, outputPath, null, options);
    }

    /**
     * Генерация обычного QR кода
     *
     * @param content содержимое для кодирования в QR код
     * @param outputPath путь для сохранения изображения
     * @return true если генерация успешна, false в противном случае
     */
    public boolean generateQRCode(String content, String outputPath) {
        return generateQRCodeWithEncryption(content, outputPath, null, new HashMap<>());
    }

    /**
     * Генерация штрихкода
     *
     * @param content содержимое для кодирования
     * @param barcodeType тип штрихкода (QR_CODE, CODE_128, CODE_39, EAN_13, EAN_8, UPC_A, PDF_417, DATA_MATRIX)
     * @param outputPath путь для сохранения изображения
     * @param options параметры генерации (размеры, отступы и т.д.)
     * @return true если генерация успешна, false в противном случае
     */
    public boolean generateBarcode(String content, String barcodeType, String outputPath, Map<String, Object> options) {
        try {
            LOG.info(
                    "Generating {} barcode: {}",
                    barcodeType,
                    outputPath
            );

            // Проверки
            if (content == null || content.trim().isEmpty()) {
                LOG.error("Content cannot be null or empty for barcode generation");
                System.err.println("Error: Content cannot be null or empty");
                return false;
            }

            if (outputPath == null || outputPath.trim().isEmpty()) {
                LOG.error("Output path cannot be null or empty");
                System.err.println("Error: Output path cannot be null or empty");
                return false;
            }

            BarcodeFormat format;
            try {
                format = BarcodeFormat.valueOf(barcodeType.toUpperCase());
            } catch (final IllegalArgumentException exception) {
                LOG.error("Invalid barcode format: {}", barcodeType);
                System.err.println("Error: Invalid barcode format: " + barcodeType);
                System.err.println("Supported formats: QR_CODE, CODE_128, CODE_39, EAN_13, EAN_8, UPC_A, PDF_417, DATA_MATRIX");
                return false;
            }

            final MatrixImages.ImageWriteResult result = BarcodeGenerator.generateBarcode(
                    content,
                    format,
                    Paths.get(outputPath),
                    options != null ? options : new HashMap<>()
            );

            if (result.isSuccess()) {
                LOG.info(
                        "Barcode generated successfully: {} (size: {} bytes)",
                        result.getPath(),
                        result.getSize()
                );
                return true;
            } else {
                LOG.error(
                        "Barcode generation failed: {}",
                        result.getError()
                );
                System.err.println("Error: " + result.getError());
                return false;
            }

        } catch (final Exception exception) {
            LOG.error("Unexpected error during barcode generation", exception);
            System.err.println("Error: " + exception.getMessage());
            return false;
        }
    }

    /**
     * Генерация штрихкода
     *
     * @param content       содержимое для кодирования
     * @param barcodeType   тип штрихкода (QR_CODE, CODE_128, CODE_39, EAN_13, EAN_8, UPC_A, PDF_417, DATA_MATRIX)
     * @param outputPath    путь для сохранения изображения
     * @return true если генерация успешна, false в противном случае
     */
    public boolean generateBarcode(String content, String barcodeType, String outputPath) {
        return generateBarcode(content, barcodeType, outputPath, new HashMap<>());
    }

    /**
     * Генерация штрихкода
     *
     * @param content       содержимое для кодирования
     * @param barcodeType   тип штрихкода (QR_CODE, CODE_128, CODE_39, EAN_13, EAN_8, UPC_A, PDF_417, DATA_MATRIX)
     * @param outputPath    путь для сохранения изображения
     * @param height        Высота изображения в пикселях
     * @param width         Ширина изображение в пикселях
     * @param margin        Отступ изображения
     * @return true если генерация успешна, false в противном случае
     */
    public boolean generateBarCode(String content, String barcodeType, String outputPath, int height, int width, int margin) {
        Map<String, Object> options = new HashMap<>();
        options.put("height", height);
        options.put("width", width);
        options.put("margin", margin);
        return generateBarcode(content, barcodeType, outputPath, options);
    }

    /**
     * Генерация документа из зашифрованного шаблона (основной метод)
     *
     * @param encryptedTemplatePath путь к зашифрованному шаблону
     * @param contextJsonPath путь к файлу контекста с данными
     * @param outputPath путь для сохранения документа
     * @param password пароль для расшифровки
     * @param format формат выходного документа (PDF, PNG, TIFF и т.д.)
     * @param assetsPath путь к папке с ассетами
     * @param logoPath путь к файлу логотипа для водяных знаков (опционально)
     * @return true если генерация успешна, false в противном случае
     */
    public boolean generateDocumentWithEncryption(String encryptedTemplatePath,
                                                  String contextJsonPath,
                                                  String outputPath,
                                                  String password,
                                                  GenerationRequest.OutputFormat format,
                                                  String assetsPath, String logoPath) {

        Path tempDecryptedTemplate = null;

        try {
            LOG.info(
                    "Starting encrypted document generation: {} -> {}",
                    encryptedTemplatePath,
                    outputPath
            );

            // Проверяем валидность пароля
            if (!CryptoUtils.isValidKey(password)) {
                LOG.error("Invalid encryption key provided");
                System.err.println("Error: Invalid encryption key provided");
                return false;
            }

            // Валидация путей
            final Path encryptedPath = Paths.get(encryptedTemplatePath);
            final Path assetsPathObj = Paths.get(assetsPath);

            if (!Files.exists(encryptedPath)) {
                LOG.error("Encrypted template file not found: {}", encryptedTemplatePath);
                System.err.println("Error: Encrypted template file not found: " + encryptedTemplatePath);
                return false;
            }

            // Расшифровываем шаблон
            LOG.debug("Decrypting template with provided key");
            tempDecryptedTemplate = CryptoUtils.createTemporaryDecryptedFile(
                    encryptedPath,
                    password,
                    "gritmold-template"
            );

            if (tempDecryptedTemplate == null) {
                LOG.error("Failed to decrypt template file");
                System.err.println("Error: Failed to decrypt template file. Please check your encryption key.");
                return false;
            }

            LOG.debug("Template successfully decrypted to: {}", tempDecryptedTemplate);

            final GenerationRequest request = new GenerationRequest(
                    tempDecryptedTemplate,  // Используем расшифрованный шаблон
                    Paths.get(contextJsonPath),
                    Paths.get(outputPath).toAbsolutePath(),
                    assetsPathObj,
                    format,
                    new HashMap<>(),
                    logoPath
            );


            // Валидируем запрос
            RequestValidator.ValidationResult validation = RequestValidator.validate(request);
            if (!validation.isValid()) {
                LOG.error(
                        "Validation failed: {}",
                        validation.getErrorSummary()
                );
                System.err.println("Validation Error: " + validation.getErrorSummary());
                return false;
            }

            if (validation.hasWarnings()) {
                LOG.warn(
                        "Validation warnings: {}",
                        validation.getWarningSummary()
                );
            }

            // Выполняем генерацию
            final GenerationResult result = core.generate(request);

            if (result.isSuccess()) {
                LOG.info(
                        "Encrypted document generated successfully: {}",
                        result.getOutputPath()
                );

                if (result.getMetadata() != null) {
                    LOG.debug(
                            "Generation metadata: generator={}, size={} bytes, time={}ms",
                            result.getMetadata().getGeneratorType(),
                            result.getMetadata().getOutputSize(),
                            result.getMetadata().getProcessingTimeMs()
                    );
                }
                return true;
            } else {
                LOG.error(
                        "Document generation failed: {}",
                        result.getErrorMessage()
                );
                System.err.println("Error: " + result.getErrorMessage());

                // Выводим логи для диагностики
                if (!result.getLogs().isEmpty()) {
                    System.err.println("Logs:");
                    for (String log : result.getLogs()) {
                        System.err.println("  " + log);
                    }
                }
                return false;
            }

        } catch (final Exception exception) {
            LOG.error("Unexpected error during encrypted document generation", exception);
            System.err.println("Error: " + exception.getMessage());
            return false;
        } finally {
            // Очищаем временный расшифрованный файл
            if (tempDecryptedTemplate != null) {
                CryptoUtils.cleanupTemporaryFile(tempDecryptedTemplate);
                LOG.debug("Cleaned up temporary decrypted file");
            }
        }
    }

    /**
     * Зашифровать шаблон заданным ключом
     *
     * @param sourceTemplatePath путь к исходному шаблону
     * @param targetEncryptedPath путь для сохранения зашифрованного шаблона
     * @param password пароль для шифрования
     * @return true если шифрование успешно, false в противном случае
     */
    public boolean encryptTemplate(String sourceTemplatePath,
                                   String targetEncryptedPath,
                                   String password) {
        try {
            LOG.info(
                    "Encrypting template: {} -> {}",
                    sourceTemplatePath,
                    targetEncryptedPath
            );

            // Проверяем валидность пароля
            if (!CryptoUtils.isValidKey(password)) {
                LOG.error("Invalid encryption key provided for template encryption");
                System.err.println("Error: Invalid encryption key provided");
                return false;
            }

            // Валидация путей
            final Path sourcePath = Paths.get(sourceTemplatePath);
            if (!Files.exists(sourcePath)) {
                LOG.error("Source template file not found: {}", sourceTemplatePath);
                System.err.println("Error: Source template file not found: " + sourceTemplatePath);
                return false;
            }

            final CryptoUtils.CryptoResult result = CryptoUtils.encryptFile(
                    password,
                    sourcePath,
                    Paths.get(targetEncryptedPath)
            );

            if (result.isSuccess()) {
                LOG.info("Template encrypted successfully: {}", targetEncryptedPath);
                return true;
            } else {
                LOG.error(
                        "Template encryption failed: {}",
                        result.getErrorSummary()
                );
                return false;
            }

        } catch (final Exception exception) {
            LOG.error("Unexpected error during template encryption", exception);
            System.err.println("Error: " + exception.getMessage());
            return false;
        }
    }

    /**
     * Получение информации о конфигурации
     */
    public GritMoldConfig getConfig() {
        return config;
    }

    /**
     * Проверка готовности системы
     */
    public boolean isReady() {
        try {
            final Path runtimePath = config.getNodeRuntime().getRuntimePath();
            final Path scriptPath = runtimePath.resolve("templateToPdf.js");
            final Path imageScriptPath = runtimePath.resolve("templateToImage.js");

            Path pythonRuntime = config.getPythonRuntime().getRuntimePath();
            Path wmCli = pythonRuntime.resolve("watermark_cli.py");
            Path wmPyproject = pythonRuntime.resolve("pyproject.toml");

            final boolean mainReady =
                    Files.exists(runtimePath) &&
                    Files.exists(scriptPath) &&
                    Files.exists(imageScriptPath);

            if (!mainReady) {
                LOG.warn(
                        "System not ready. Node runtime: {} (templateToPdf.js: {}, templateToImage.js: {}). Python runtime (watermarking, optional): {} (cli: {}, pyproject: {})",
                        runtimePath,
                        Files.exists(scriptPath),
                        Files.exists(imageScriptPath),
                        pythonRuntime,
                        Files.exists(wmCli),
                        Files.exists(wmPyproject)
                );
            }

            return mainReady;
        } catch (final Exception exception) {
            LOG.error("Error checking system readiness", exception);
            return false;
        }
    }

    /**
     * Конфигурация по умолчанию
     */
    private static GritMoldConfig defaultConfig() {
        final Path explicitPython = ExecutablePaths.getPythonRuntime();
        try {
            final Path jarDir = jarDirectory();

            Path nodeRuntimePath = jarDir.resolve("node_runtime");
            Path pythonRuntimePath = explicitPython != null ? explicitPython : jarDir.resolve("python_runtime");

            if (!Files.exists(nodeRuntimePath.resolve("templateToPdf.js"))) {
                nodeRuntimePath = RuntimeSetup.ensureNodeRuntime();
            }

            if (explicitPython == null && !Files.exists(pythonRuntimePath.resolve("pyproject.toml"))) {
                pythonRuntimePath = RuntimeSetup.ensurePythonRuntime();
            }

            LOG.debug(
                    "Node runtime path: {}",
                    nodeRuntimePath
            );
            LOG.debug(
                    "Python runtime path: {}",
                    pythonRuntimePath
            );

            return new GritMoldConfig(
                    new NodeRuntimeConfig(nodeRuntimePath),
                    new PythonRuntimeConfig(pythonRuntimePath),
                    null,
                    new ProcessingConfig(3_000_000L, true),
                    new OutputConfig(jarDir.resolve("output"), true));
        } catch (final Exception exception) {
            LOG.warn("Could not determine JAR directory, using current directory", exception);
            return withPythonRuntime(GritMoldConfig.defaultConfig(), explicitPython);
        }
    }

    private static GritMoldConfig withPythonRuntime(final GritMoldConfig base, final Path pythonRuntimePath) {
        if (pythonRuntimePath == null) {
            return base;
        }
        return new GritMoldConfig(
                base.getNodeRuntime(),
                new PythonRuntimeConfig(pythonRuntimePath),
                base.getMediaAssets(),
                base.getProcessing(),
                base.getOutput());
    }

    private static Path jarDirectory() throws URISyntaxException, IOException {
        final File codeSource = new File(
                EncryptedGritMoldCore.class.getProtectionDomain().getCodeSource().getLocation().toURI()
        );

        if (codeSource.isFile()) {
            return codeSource.getParentFile().toPath();
        }

        return Paths.get("").toAbsolutePath();
    }
}
