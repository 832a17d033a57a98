"""Stand-in for the product's augment-cli console script.

augment-cli --input <page folder or image> --case-ids id1,id2 --output-dir <folder>
Writes augmented copies of each page image to <output-dir>/<case id>/ and prints a JSON
summary. Case ids naming an operation (rotate, blur, contrast, brightness, noise, grayscale,
flip) get that operation; any other id gets one picked from the id, so each id always gives the
same result.
"""
import argparse
import json
import random
import zlib
from pathlib import Path

from PIL import Image, ImageEnhance, ImageFilter, ImageOps

IMAGE_SUFFIXES = {".png", ".jpg", ".jpeg"}


def noise(image, rng):
    image = image.convert("RGB")
    pixels = image.load()
    for _ in range(image.width * image.height // 50):
        x, y = rng.randrange(image.width), rng.randrange(image.height)
        shade = rng.randrange(256)
        pixels[x, y] = (shade, shade, shade)
    return image


OPERATIONS = {
    "rotate": lambda image, rng: image.convert("RGB").rotate(rng.uniform(-3, 3), expand=False, fillcolor="white"),
    "blur": lambda image, rng: image.filter(ImageFilter.GaussianBlur(1.2)),
    "contrast": lambda image, rng: ImageEnhance.Contrast(image.convert("RGB")).enhance(1.6),
    "brightness": lambda image, rng: ImageEnhance.Brightness(image.convert("RGB")).enhance(0.8),
    "noise": noise,
    "grayscale": lambda image, rng: ImageOps.grayscale(image),
    "flip": lambda image, rng: ImageOps.mirror(image),
}


def main():
    parser = argparse.ArgumentParser(prog="augment-cli")
    parser.add_argument("--input", required=True)
    parser.add_argument("--case-ids", default="")
    parser.add_argument("--output-dir", required=True)
    args = parser.parse_args()

    source = Path(args.input)
    pages = sorted(p for p in source.iterdir() if p.suffix.lower() in IMAGE_SUFFIXES) if source.is_dir() else [source]
    case_ids = [c.strip() for c in args.case_ids.split(",") if c.strip()] or ["default"]
    outputs = {}
    for case_id in case_ids:
        seed = zlib.crc32(case_id.encode("utf-8"))
        name = case_id.lower() if case_id.lower() in OPERATIONS else sorted(OPERATIONS)[seed % len(OPERATIONS)]
        folder = Path(args.output_dir) / case_id
        folder.mkdir(parents=True, exist_ok=True)
        outputs[case_id] = {"operation": name, "files": []}
        for page in pages:
            with Image.open(page) as image:
                result = OPERATIONS[name](image, random.Random(seed))
                if page.suffix.lower() != ".png":
                    result = result.convert("RGB")
                target = folder / page.name
                result.save(target)
                outputs[case_id]["files"].append(str(target))
    print(json.dumps({"input": str(source), "outputDir": args.output_dir, "pages": len(pages),
                      "cases": outputs}))


if __name__ == "__main__":
    main()
