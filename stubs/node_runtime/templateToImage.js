// Stand-in for the product's templateToImage.js:
//   node templateToImage.js <data> <template> <output> <config> <outputType>
// Renders the EJS template and saves the page as numbered images, one per viewport height, in
// the folder named after the output file without its extension (out.png -> out/page_1.png).
// JPEG when the output file or the output type asks for it, else PNG.
'use strict';
const fs = require('fs');
const path = require('path');
const { renderHtml, readConfig, withPage, run } = require('./render');

run(async () => {
  const [dataPath, templatePath, outputPath, configPath, outputType] = process.argv.slice(2);
  const config = readConfig(configPath);
  const jpeg = /\.jpe?g$/i.test(outputPath) || /^jpe?g$/i.test(outputType || '');
  const folder = path.join(path.dirname(outputPath), path.basename(outputPath).replace(/\.[^.]+$/, ''));
  fs.mkdirSync(folder, { recursive: true });
  const html = renderHtml(dataPath, templatePath);
  const baseDir = config.assetsDir || path.dirname(path.resolve(templatePath));
  const pages = await withPage(html, baseDir, { width: config.width, height: config.height }, async (page) => {
    const total = await page.evaluate(() => document.documentElement.scrollHeight);
    const count = Math.max(1, Math.ceil(total / config.height));
    for (let i = 0; i < count; i++) {
      await page.screenshot({
        path: path.join(folder, 'page_' + (i + 1) + (jpeg ? '.jpg' : '.png')),
        type: jpeg ? 'jpeg' : 'png',
        clip: { x: 0, y: i * config.height, width: config.width, height: config.height },
        captureBeyondViewport: true,
      });
    }
    return count;
  });
  console.log(pages + ' page image(s) written to ' + folder);
});
