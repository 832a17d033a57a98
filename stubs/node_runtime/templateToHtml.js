// Stand-in for the product's templateToHtml.js:
//   node templateToHtml.js <data> <template> <output.html>
// Renders the EJS template with the data into an HTML file (the e-mail body).
'use strict';
const fs = require('fs');
const { renderHtml, run } = require('./render');

run(async () => {
  const [dataPath, templatePath, outputPath] = process.argv.slice(2);
  fs.writeFileSync(outputPath, renderHtml(dataPath, templatePath), 'utf8');
  console.log('HTML written to ' + outputPath);
});
