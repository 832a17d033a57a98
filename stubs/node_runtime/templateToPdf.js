// Stand-in for the product's templateToPdf.js:
//   node templateToPdf.js <data> <template> <output.pdf> <config> <outputType>
// Renders the EJS template with the data and prints the page to PDF with headless Chromium.
'use strict';
const path = require('path');
const { renderHtml, readConfig, withPage, run } = require('./render');

run(async () => {
  const [dataPath, templatePath, outputPath, configPath] = process.argv.slice(2);
  const config = readConfig(configPath);
  const html = renderHtml(dataPath, templatePath);
  const baseDir = config.assetsDir || path.dirname(path.resolve(templatePath));
  await withPage(html, baseDir, { width: config.width, height: config.height }, (page) =>
    page.pdf({ path: outputPath, format: 'A4', printBackground: true }));
  console.log('PDF written to ' + outputPath);
});
